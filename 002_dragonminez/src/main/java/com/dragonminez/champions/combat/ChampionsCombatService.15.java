package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	/**
	 * Each session map is keyed by the UUID of every entity that takes part, so a lookup from
	 * either side finds the session.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();

	private static final class CounterStepState {
		final UUID id;
		final UUID attacker;
		final UUID victim;
		final ResourceKey<Level> dimension;
		final long startedAt;
		final Snapshot snapshot;
		final CombatAttackRequestC2S request;
		final float reservedStamina;
		final int travelBudget;
		boolean committed;
		boolean visualStarted;
		ApproachTerminal terminal;
		boolean closed;
		CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension,
		                 long startedAt, Snapshot snapshot, CombatAttackRequestC2S request,
		                 float reservedStamina, int travelBudget) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.request = request;
			// A negative reservation is stored as 0.
			this.reservedStamina = Math.max(0f, reservedStamina);
			// The travel budget is clamped to [8, 30], e.g. 5 becomes 8 and 40 becomes 30.
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
		}
	}

	private static void tickGrabSpin(
			MinecraftServer server,
			ServerLevel level,
			GrabSession session,
			LivingEntity holder,
			LivingEntity victim) {
		// The elapsed time uses the combat clock or the level game time, depending on spinReal;
		// spinStartedAt must come from the same clock.
		long t = (session.spinReal ? ChampionsCombatClock.ticks() : level.m_46467_())
				- session.spinStartedAt;
		// tick anterior do giro; no primeiro tick vale t - 1
		long tAntes = session.spinLastT < 0 ? t - 1 : session.spinLastT;
		// spinLastT never goes back, so tAntes holds the last tick already handled and the tick-6
		// sound still fires once if ticks are skipped.
		session.spinLastT = Math.max(tAntes, t);
		// mantém a vítima suprimida durante o giro
		suppressGrabVictim(victim);
		// o lançador gira parado: só o movimento vertical é mantido
		holder.m_20256_(new Vec3(0.0, holder.m_20068_() ? 0.0 : holder.m_20184_().f_82480_, 0.0));
		// The mob's navigation is stopped so pathing does not pull the holder out of the spin.
		if (holder instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
		// The pose stops at 11 ticks, which is the same point where the spin ends with the throw
		// below.
		float tt = Math.min(t, 11L);
		// ponto inseguro encerra o giro com lançamento antecipado
		String unsafe = GrabThrowSpin.pointFailure(level, holder, victim, session.spinYaw, tt);
		// On an unsafe point, the throw happens early with the normal charge velocity, and the
		// method returns before lastSafeAnchor is updated, so that anchor keeps the last good
		// point.
		if (unsafe != null) {
			ChampionsGrabDebug.server(
					"THROW spin interrupted session=%s t=%d reason=%s -> early release",
					session.id, t, unsafe);
			finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
			return;
		}
		Vec3 point = ArmasFluxo.refleteSe(holder, holder.m_20182_(), session.spinYaw,
				GrabThrowSpin.victimFeet(holder.m_20182_(), session.spinYaw,
						holder.m_20206_(), victim.m_20206_(), victim.m_20205_(), tt));
		session.lastSafeAnchor = point;
		attachGrabVictim(session, holder, victim, point);
		// vítimas que não são jogadores seguem o yaw espelhado do giro
		if (!(victim instanceof ServerPlayer)) {
			float yaw = ArmasFluxo.refleteYawSe(holder, session.spinYaw,
					GrabThrowSpin.victimYaw(holder.m_20182_(), session.spinYaw, holder.m_20206_(), tt));
			victim.m_146922_(yaw);
			victim.m_5616_(yaw);
			victim.f_20883_ = yaw;
		}
		// Particles only start from the third tick of the spin.
		if (t >= 3) {
			ChampionsInstanceService.runScoped(holder, () -> level.m_8767_(ParticleTypes.f_123796_,
					point.f_82479_, point.f_82480_ + victim.m_20206_() * 0.4, point.f_82481_,
					2, 0.2, 0.1, 0.2, 0.01));
		}
		// This fires only when t crosses 6, e.g. a jump from 4 to 8 still plays the whoosh once,
		// and a repeat of tick 8 does not.
		if (tAntes < 6 && t >= 6) {
			playGrabSound(holder, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 1.0f, 1.45f);
		}
		if (t >= 11L) {
			playGrabSound(holder, MainSounds.KNOCKBACK_CHARACTER.get(), 1.0f, 1.0f);
			finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
		}
	}

	private static void afterimage(LivingEntity source, ServerLevel level, Vec3 position) {
		ChampionsInstanceService.runScoped(source, () -> {
			afterimageParticles(level, position);
			level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
					MainSounds.ZANZOKEN.get(), SoundSource.PLAYERS, 0.55f, 1.2f);
		});
	}

	private static void afterimageParticles(ServerLevel level, Vec3 position) {
		level.m_8767_(ParticleTypes.f_123760_, position.f_82479_, position.f_82480_ + 0.9,
				position.f_82481_, 20, 0.28, 0.65, 0.28, 0.05);
	}

	private static void afterimageParticles(LivingEntity source, ServerLevel level, Vec3 position) {
		ChampionsInstanceService.runScoped(source, () -> afterimageParticles(level, position));
	}

	private static void playNativeVanishSound(LivingEntity source, ServerLevel level, Vec3 destination) {
		ChampionsInstanceService.runScoped(source, () -> level.m_6263_(
				null, destination.f_82479_, destination.f_82480_, destination.f_82481_,
				MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 1.0f, 1.0f));
	}

	/** Primeira entidade viva no caminho da vítima entre start e end. */
	private static LivingEntity firstCollision(
			ServerLevel level, LivingEntity victim, LivingEntity holder, Vec3 start, Vec3 end) {
		// caixa da vítima varrida de start até end
		AABB path = victim.m_20191_()
				.m_82383_(start.m_82546_(victim.m_20182_()))
				.m_82369_(end.m_82546_(start))
				.m_82400_(0.3);
		// Candidates exclude the victim, the holder and anything not alive and pickable, and each
		// must pass an exact segment test against a box 0.25 larger. The first match in list order
		// is returned, not the nearest.
		return level.m_6443_(LivingEntity.class, path, candidate ->
				candidate != victim && candidate != holder
						&& candidate.m_6084_() && candidate.m_6087_()).stream()
				.filter(candidate -> CombatGeometry.box(victim, start, candidate.m_20191_())
						.m_82400_(0.25).m_82371_(start, end).isPresent())
				.findFirst().orElse(null);
	}

	/** Prende a entidade à posição sem gravidade e a vira para o oponente. */
	private static void freezeAt(LivingEntity entity, Vec3 position, LivingEntity opponent) {
		if (entity == null || position == null) {
			return;
		}
		Vec3 correction = CombatGeometry.point(entity, entity.m_20182_(), position)
				.m_82546_(entity.m_20182_());
		// sem teleporte: passo limitado, cancelado se houver colisão no caminho
		if (correction.m_82556_() <= 0.1225) {
			entity.m_20256_(Vec3.f_82478_);
		} else {
			ChampionsCombatApproach.Parameters lock =
					new ChampionsCombatApproach.Parameters(0.28, 1.1, 0.0, 0.12, 16.0);
			Vec3 locked = ChampionsCombatApproach.boundedStep(correction, entity.m_20184_(), lock);
			boolean clear = entity.m_9236_() instanceof ServerLevel level
					&& ChampionsCombatApproach.sweepClear(level, entity, locked);
			// When the level is not a ServerLevel or the sweep is blocked, the entity stops rather
			// than moving into the obstacle.
			entity.m_20256_(clear ? locked : Vec3.f_82478_);
		}
		entity.m_20242_(true);
		entity.f_19812_ = true;
		if (entity instanceof ServerPlayer player) {
			// força o envio do movimento ao cliente
			player.f_19864_ = true;
		}
		if (entity instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}

		face(entity, opponent);
	}

	private static void face(LivingEntity source, LivingEntity target) {
		if (source == null || target == null) {
			return;
		}
		// mira a altura dos olhos do alvo no ponto mais próximo dele
		Vec3 delta = CosmosEntityGeometry
				.nearestPosition(source, target)
				.m_82520_(0, target.m_20192_(), 0)
				.m_82546_(source.m_146892_());
		// Below 0.001 blocks apart the direction is undefined, so the rotation is left as it is.
		if (delta.m_82556_() < 1.0e-6) {
			return;
		}
		// 57.2957… converts radians to degrees, and the -90 turns the atan2 angle into Minecraft
		// yaw, e.g. a target straight along +Z gives atan2 = 90° and yaw 0.
		float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0f;
		float horizontal = (float) Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
		// The sign is negated because in Minecraft a positive pitch looks down.
		float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
		source.m_146922_(yaw);
		source.m_146926_(pitch);
		source.m_5616_(yaw);
		source.f_20883_ = yaw;
		source.f_19859_ = yaw;
		source.f_19860_ = pitch;
	}

	private static Snapshot snapshot(LivingEntity entity) {
		// Airborne stun and hit reactions are cleared before capturing, so a later restore never
		// brings them back.
		ChampionsAirborneStun.cancel(entity);
		// o combate começa fora de qualquer hit reaction.
		HitReactions.release(entity);
		return new Snapshot(entity.m_20068_(), entity.f_19794_, entity.m_20184_());
	}

	private static CombatStatusSnapshot statusSnapshot(LivingEntity entity) {
		// A one-element array lets the lambda write the result. Without the capability the result
		// stays EMPTY, and restoreStatus then does nothing.
		CombatStatusSnapshot[] saved = {CombatStatusSnapshot.EMPTY};
		StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(capability -> {
			StatsData data = (StatsData) capability;
			Status status = data.getStatus();
			// A transformation revision is only recorded for players with FORM or STACK selected;
			// everyone else gets -1.
			saved[0] = new CombatStatusSnapshot(true, status.isActionCharging(),
					status.isChargingKi(), status.isBlocking(), status.isStunEffect(),
					status.isKnockedDown(), status.isStrikeLocked(),
					status.getFlightMode(), entity instanceof ServerPlayer player
							&& (status.getSelectedAction() == ActionMode.FORM
							|| status.getSelectedAction() == ActionMode.STACK)
							? TransformationPresentationService.chargeRevision(player)
							: -1L);
		});
		return saved[0];
	}

	private static void restoreStatus(LivingEntity entity, CombatStatusSnapshot snapshot) {
		// An EMPTY snapshot, which has present set to false, restores nothing.
		if (entity == null || snapshot == null || !snapshot.present) {
			return;
		}
		StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(capability -> {
			StatsData data = (StatsData) capability;
			Status status = data.getStatus();
			// jogadores só recuperam a carga se a revisão da transformação ainda permitir
			if (!(entity instanceof ServerPlayer player)
					|| TransformationPresentationService.canRestoreCharge(
					player, snapshot.transformationRevision)) {
				status.setActionCharging(snapshot.actionCharging);
			}
			// These flags are always restored, even when the action charge above was not.
			status.setChargingKi(snapshot.chargingKi);
			status.setBlocking(snapshot.blocking);
			status.setStunEffect(snapshot.stunEffect);
			status.setKnockedDown(snapshot.knockedDown);
			status.setStrikeLocked(snapshot.strikeLocked);
			status.setFlightMode(snapshot.flightMode);
		});
		if (entity instanceof ServerPlayer player) {
			syncStats(player);
		}
	}

	private static void restore(LivingEntity entity, Snapshot snapshot, boolean motion) {
		if (entity == null || snapshot == null) {
			return;
		}
		entity.m_20242_(snapshot.noGravity);
		entity.f_19794_ = snapshot.noPhysics;
		// When motion is false, the current velocity is kept and only the gravity and physics
		// flags are reverted.
		entity.m_20256_(motion ? snapshot.motion : entity.m_20184_());
		entity.m_183634_();
		entity.f_19812_ = true;
		if (entity instanceof ServerPlayer player) {
			player.f_19864_ = true;
		}
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		Entity entity = level == null || id == null ? null : level.m_8791_(id);
		return entity instanceof LivingEntity living ? living : null;
	}

	private static LivingEntity participant(MinecraftServer server, ServerLevel level, UUID id) {
		LivingEntity entity = living(level, id);
		// If the id is not found in this level, the search falls back to online players, which
		// covers a player who is in another dimension.
		if (entity == null && server != null && id != null) {
			entity = server.m_6846_().m_11259_(id);
		}
		return entity;
	}

	/** Envia o estado de combate às entidades e a quem as acompanha. */
	private static void sendState(
			LivingEntity first,
			LivingEntity second,
			ChampionsCombatStateS2C.Kind kind,
			ChampionsCombatStateS2C.Phase phase,
			int duration
	) {
		sendState(first, second, kind, phase, duration, sessionFor(first, second));
	}

	private static void sendState(
			LivingEntity first,
			LivingEntity second,
			ChampionsCombatStateS2C.Kind kind,
			ChampionsCombatStateS2C.Phase phase,
			int duration,
			UUID sessionId
	) {
		if (first == null && second == null) {
			return;
		}
		int firstId = first == null ? -1 : first.m_19879_();
		int secondId = second == null ? -1 : second.m_19879_();
		ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(
				firstId, secondId, kind, phase, duration,
				sessionId == null ? new UUID(0L, 0L) : sessionId);
		UUID normalizedSession = packet.sessionId();
		// A zero UUID means there is no session, so the engine is not told about it.
		if (normalizedSession.getMostSignificantBits() != 0L
				|| normalizedSession.getLeastSignificantBits() != 0L) {
			MinecraftServer server = first != null ? first.m_20194_()
					: second == null ? null : second.m_20194_();
			// END and REJECTED are never registered. The phase expires at now + max(1, duration),
			// so a duration of 0 still lasts one tick.
			if (server != null && phase != ChampionsCombatStateS2C.Phase.END
					&& phase != ChampionsCombatStateS2C.Phase.REJECTED) {
				// registra a fase da sessão no engine até o fim da duração
				long now = first != null ? first.m_9236_().m_46467_()
						: second != null ? second.m_9236_().m_46467_() : server.m_129921_();
				ChampionsCombatEngine.phase(server, normalizedSession, phase.name(),
						now + Math.max(1, duration));
			}
		}
		if (first != null) {
			NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
		}
		// The second entity is sent the packet directly only if it is a player other than first,
		// which avoids sending the same packet twice.
		if (second instanceof ServerPlayer player && second != first) {
			NetworkHandler.sendToPlayer(packet, player);
		}
	}

	/** Envia a direção e a velocidade da aproximação, limitadas e finitas. */
	private static void sendApproachState(
			LivingEntity source,
			UUID sessionId,
			ChampionsCombatApproachStateS2C.Presentation presentation,
			ChampionsCombatApproachStateS2C.Phase phase,
			Vec3 velocity
	) {
		if (source == null || sessionId == null || presentation == null || phase == null) {
			return;
		}

		// Any non-finite component sends zero motion. Speed is clamped to [0, 4], e.g. (0, 0, 6)
		// is sent as direction (0, 0, 1) with speed 4.
		Vec3 safeVelocity = velocity == null
				|| !Double.isFinite(velocity.f_82479_)
				|| !Double.isFinite(velocity.f_82480_)
				|| !Double.isFinite(velocity.f_82481_)
				? Vec3.f_82478_
				: velocity;
		double speed = Math.min(
				4.0,
				Math.max(0.0, safeVelocity.m_82553_()));
		// Under 1e-6 the direction is sent as zero instead of normalizing a near-zero vector.
		Vec3 direction = speed > 1.0e-6
				? safeVelocity.m_82541_()
				: Vec3.f_82478_;
		ChampionsCombatApproachStateS2C packet = new ChampionsCombatApproachStateS2C(
				source.m_19879_(),
				sessionId,
				presentation,
				phase,
				(float) direction.f_82479_,
				(float) direction.f_82480_,
				(float) direction.f_82481_,
				(float) speed);
		NetworkHandler.sendToTrackingEntityAndSelf(packet, source);
	}

	/** Sessão ativa que liga as entidades; UUID zero se não houver nenhuma. */
	private static UUID sessionFor(LivingEntity first, LivingEntity second) {
		// first is matched only to a session that also contains second, checking flow, then grab,
		// then counter step. For second, the first session found is taken without checking the
		// pairing.
		if (first != null) {
			FlowSession flow = FLOW_BY_ENTITY.get(first.m_20148_());
			if (flow != null && (second == null
					|| flow.first.equals(second.m_20148_())
					|| flow.second.equals(second.m_20148_()))) {
				return flow.id;
			}
			GrabSession grab = GRAB_BY_ENTITY.get(first.m_20148_());
			if (grab != null && (second == null
					|| grab.holder.equals(second.m_20148_())
					|| grab.victim.equals(second.m_20148_()))) {
				return grab.id;
			}
			CounterStepState counterStep = COUNTER_STEPS.get(first.m_20148_());
			if (counterStep != null && (second == null
					|| counterStep.attacker.equals(second.m_20148_())
					|| counterStep.victim.equals(second.m_20148_()))) {
				return counterStep.id;
			}
		}
		if (second != null) {
			FlowSession flow = FLOW_BY_ENTITY.get(second.m_20148_());
			if (flow != null) {
				return flow.id;
			}
			GrabSession grab = GRAB_BY_ENTITY.get(second.m_20148_());
			if (grab != null) {
				return grab.id;
			}
			CounterStepState counterStep = COUNTER_STEPS.get(second.m_20148_());
			if (counterStep != null) {
				return counterStep.id;
			}
		}
		// A zero UUID stands for no session here and in sendState.
		return new UUID(0L, 0L);
	}

	private static void feedback(ServerPlayer player, String reason) {
		if (player != null) {
			player.m_5661_(Component.m_237115_("message.dragonminez.combat." + reason), true);
		}
	}

	private static void rejectGrab(ServerPlayer player, String reason) {
		ChampionsGrabDebug.server("GRAB rejected player=%s reason=%s existing=%s blocking=%s using=%s blockLatch=%s",
				player == null ? null : player.m_20148_(),
				reason,
				player == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
				player != null && player.m_21254_(),
				player != null && player.m_6117_(),
				player != null && BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
		String feedbackReason = switch (reason == null ? "" : reason) {
			// falhas de âncora aparecem ao jogador como bloqueio
			case "anchor_collision", "anchor_los", "no_safe_anchor" -> "blocked";
			default -> reason;
		};
		feedback(player, feedbackReason);
		rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
		if (player != null) {
			// A rejected grab also drops any pending block intent for the player.
			BLOCK_INTENT_UNTIL.remove(player.m_20148_());
		}
	}

	private static void rejectFlow(ServerPlayer player, String reason) {
		ChampionsGrabDebug.server("FLOW rejected player=%s reason=%s",
				player == null ? null : player.m_20148_(), reason);
		feedback(player, reason);
		rejectFlowState(player);
	}

	private static void rejectFlowState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// An explicit zero session keeps the flow rejection from being looked up or registered as
		// a session.
		sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.REJECTED,
				0, new UUID(0L, 0L));
		syncCombatStatus(player);
	}

	private static void rejectState(ServerPlayer player, ChampionsCombatStateS2C.Kind kind) {
		if (player != null) {
			sendState(player, null, kind, ChampionsCombatStateS2C.Phase.REJECTED, 0);
			syncCombatStatus(player);
		}
	}

	private static String describeGrab(GrabSession session) {
		if (session == null) {
			return "none";
		}
		return session.id
				+ "/holder=" + session.holder
				+ "/victim=" + session.victim
				+ "/strikes=" + session.strikeCount
				+ "/charge=" + session.chargeStartedAt
				+ "/closed=" + session.closed;
	}

	private static void feedbackCooldown(ServerPlayer player, Component skill, long remainingTicks) {
		if (player == null) {
			return;
		}
		// Ticks are rounded up to whole seconds with a minimum of 1, e.g. 21 ticks shows 2 s and 0
		// ticks shows 1 s.
		long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
		player.m_5661_(Component.m_237110_(
				"message.dragonminez.combat.cooldown", skill, seconds), true);
	}

	private static <T> List<T> distinct(Collection<T> values) {
		// Duplicates are removed while keeping the order of first appearance.
		return new ArrayList<>(new LinkedHashSet<>(values));
	}

	private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {
	}

	private record CombatStatusSnapshot(boolean present, boolean actionCharging,
	                                    boolean chargingKi, boolean blocking,
	                                    boolean stunEffect, boolean knockedDown,
	                                    boolean strikeLocked,
	                                    int flightMode, long transformationRevision) {
		/**
		 * The fields match a missing capability: no flags set, flight mode 0, revision -1.
		 */
		private static final CombatStatusSnapshot EMPTY = new CombatStatusSnapshot(
				false, false, false, false, false, false, false,
				0, -1L);
	}
}
