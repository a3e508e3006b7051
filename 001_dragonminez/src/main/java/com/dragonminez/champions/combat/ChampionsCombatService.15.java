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
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.math.BigDecimal;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

    /**
     * Every result except NOT_APPLICABLE consumes the input, including REJECTED, so a rejected
     * dash is not passed on to other handlers.
     */
    public enum DashIntentResult {
        NOT_APPLICABLE(false),
        BUFFERED(true),
        ACCEPTED(true),
        REJECTED(true);

        private final boolean claimsInput;

        DashIntentResult(final boolean claimsInput) {
            this.claimsInput = claimsInput;
        }

        public boolean claimsInput() {
            return this.claimsInput;
        }
    }

    /**
     * Per-entity combat state, keyed by entity UUID. One entity can appear in more than one of
     * these maps at once.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();

    private record CombatStatusSnapshot(
            boolean present,
            boolean actionCharging,
            boolean chargingKi,
            boolean blocking,
            boolean stunEffect,
            boolean knockedDown,
            boolean strikeLocked,
            int flightMode,
            long transformationRevision
    ) {
        /**
         * present = false marks "no stats data". A revision of -1 means no transformation charge
         * was captured.
         */
        private static final CombatStatusSnapshot EMPTY = new CombatStatusSnapshot(false, false, false, false, false, false, false, 0, -1L);
    }

    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {
    }

    private record GrabContactResult(boolean contact, String reason) {
    }

    private static final class ExactResourceReservation {
        final BigDecimal stamina;
        final BigDecimal energy;
        boolean paid;

        /**
         * A null or negative cost is stored as zero, so a reservation never refunds or charges a
         * negative amount.
         */
        ExactResourceReservation(final BigDecimal staminaCost, final BigDecimal energyCost, final boolean paid) {
            this.stamina = staminaCost == null ? BigDecimal.ZERO : staminaCost.max(BigDecimal.ZERO);
            this.energy = energyCost == null ? BigDecimal.ZERO : energyCost.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

    /**
     * A null reason reads as "no_safe_anchor".
     */
    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            return this.reason == null ? "no_safe_anchor" : this.reason;
        }
    }

    private static void tickGrabSpin(final MinecraftServer server, final ServerLevel level,
                                     final GrabSession session, final LivingEntity holder, final LivingEntity victim) {
        // spinStartedAt must be on the same clock that spinReal selects: combat clock ticks when
        // true, level game time otherwise. Mixing the two makes t meaningless.
        final long now = session.spinReal
                ? ChampionsCombatClock.ticks() : level.m_46467_();
        final long t = now - session.spinStartedAt;
        // On the first spin tick spinLastT is negative, so previous is taken as t - 1; that lets
        // the crossing checks below fire even when the first tick already lands past a threshold.
        final long previous = session.spinLastT < 0L ? t - 1L : session.spinLastT;
        // spinLastT never moves backwards, so each one-shot threshold such as the whoosh at t = 6
        // fires at most once, even if the clock reports an earlier t.
        session.spinLastT = Math.max(previous, t);
        suppressGrabVictim(victim);
        // Holder horizontal motion is zeroed. Vertical motion is kept unless the holder has no
        // gravity, in which case it is also zeroed.
        holder.m_20256_(new Vec3(0.0, holder.m_20068_() ? 0.0 : holder.m_20184_().f_82480_, 0.0));
        if (holder instanceof final Mob mob) {
            mob.m_21573_().m_26573_();
        }

        // Progress is clamped at 11, the same tick that ends the spin, so the swing pose never
        // goes past its final point.
        final float spinProgress = Math.min(t, 11L);
        final String blocked = GrabThrowSpin.pointFailure(level, holder, victim, session.spinYaw, spinProgress);
        // A blocked spin point still throws, using the same velocity as a full spin, but it skips
        // the impact sound played at t >= 11.
        if (blocked != null) {
            ChampionsGrabDebug.server("THROW spin interrupted session=%s t=%d reason=%s -> early release", session.id, t, blocked);
            finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
            return;
        }
        final Vec3 spinFeet = GrabThrowSpin.victimFeet(holder.m_20182_(), session.spinYaw,
                holder.m_20206_(), victim.m_20206_(), victim.m_20205_(), spinProgress);
        final Vec3 anchor = ArmasFluxo.refleteSe(holder, holder.m_20182_(), session.spinYaw, spinFeet);
        // lastSafeAnchor is updated only after pointFailure accepted this tick's spin point.
        session.lastSafeAnchor = anchor;
        attachGrabVictim(session, holder, victim, anchor);
        // Rotation is written here only for non-player victims.
        if (!(victim instanceof ServerPlayer)) {
            final float victimYaw = ArmasFluxo.refleteYawSe(holder, session.spinYaw,
                    GrabThrowSpin.victimYaw(holder.m_20182_(), session.spinYaw, holder.m_20206_(), spinProgress));
            victim.m_146922_(victimYaw);
            victim.m_5616_(victimYaw);
            victim.f_20883_ = victimYaw;
        }

        // From tick 3 on, particles are emitted at the victim anchor every tick.
        if (t >= 3L) {
            ChampionsInstanceService.runScoped(holder, () -> level.m_8767_(ParticleTypes.f_123796_, anchor.f_82479_,
                    anchor.f_82480_ + victim.m_20206_() * 0.4, anchor.f_82481_, 2, 0.2, 0.1, 0.2, 0.01));
        }
        // This is edge-triggered and fires only on the tick where t crosses 6, for example
        // previous = 5 and t = 7. Later ticks do not replay it.
        if (previous < 6L && t >= 6L) {
            playGrabSound(holder, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 1.0F, 1.45F);
        }
        // From tick 11 on the grab is finished with a throw, so a full spin lasts 11 ticks of the
        // chosen clock.
        if (t >= 11L) {
            playGrabSound(holder, MainSounds.KNOCKBACK_CHARACTER.get(), 1.0F, 1.0F);
            finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
        }
    }

    private static void afterimage(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> {
            afterimageParticles(level, position);
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                    MainSounds.ZANZOKEN.get(), SoundSource.PLAYERS, 0.55F, 1.2F);
        });
    }

    private static void afterimageParticles(final ServerLevel level, final Vec3 position) {
        level.m_8767_(ParticleTypes.f_123760_, position.f_82479_, position.f_82480_ + 0.9,
                position.f_82481_, 20, 0.28, 0.65, 0.28, 0.05);
    }

    private static void afterimageParticles(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> afterimageParticles(level, position));
    }

    private static void playNativeVanishSound(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 1.0F, 1.0F));
    }

    private static LivingEntity firstCollision(final ServerLevel level, final LivingEntity owner,
                                               final LivingEntity ignored, final Vec3 previous, final Vec3 next) {
        // This is a coarse box: the owner's box is moved to previous, stretched along
        // previous→next, and inflated by 0.3. Each candidate is then tested precisely with a
        // segment clip against a 0.25-inflated box.
        final AABB sweep = owner.m_20191_().m_82383_(previous.m_82546_(owner.m_20182_()))
                .m_82369_(next.m_82546_(previous)).m_82400_(0.3);
        // The first match in query order is returned, not the nearest one.
        return level.m_6443_(LivingEntity.class, sweep, candidate -> candidate != owner && candidate != ignored
                        && candidate.m_6084_() && candidate.m_6087_()).stream()
                .filter(candidate -> CombatGeometry.box(owner, previous, candidate.m_20191_())
                        .m_82400_(0.25).m_82371_(previous, next).isPresent())
                .findFirst().orElse(null);
    }

    private static void freezeAt(final LivingEntity entity, final Vec3 position, final LivingEntity receivesDirection) {
        if (entity == null || position == null) {
            return;
        }
        final Vec3 movement = CombatGeometry.point(entity, entity.m_20182_(), position)
                .m_82546_(entity.m_20182_());
        // 0.1225 is 0.35 squared. Within 0.35 blocks of the target point the entity is simply
        // stopped.
        if (movement.m_82556_() <= 0.1225) {
            entity.m_20256_(Vec3.f_82478_);
        } else {
            final ChampionsCombatApproach.Parameters parameters = new ChampionsCombatApproach.Parameters(
                    0.28, 1.1, 0.0, 0.12, 16.0);
            final Vec3 velocity = ChampionsCombatApproach.boundedStep(movement, entity.m_20184_(), parameters);
            // The bounded step is applied only if the swept path is clear. Otherwise, or outside a
            // ServerLevel, motion becomes zero.
            final boolean advanced = entity.m_9236_() instanceof ServerLevel level
                    && ChampionsCombatApproach.sweepClear(level, entity, velocity);
            entity.m_20256_(advanced ? velocity : Vec3.f_82478_);
        }
        // The entity is held with no gravity so it stays at the frozen point. A mob's navigation
        // is stopped so it does not walk away.
        entity.m_20242_(true);
        entity.f_19812_ = true;
        if (entity instanceof final ServerPlayer player) {
            player.f_19864_ = true;
        }
        if (entity instanceof final Mob mob) {
            mob.m_21573_().m_26573_();
        }
        face(entity, receivesDirection);
    }

    private static void face(final LivingEntity entity, final LivingEntity target) {
        if (entity == null || target == null) {
            return;
        }
        final Vec3 delta = CosmosEntityGeometry.nearestPosition(entity, target).m_82520_(0.0, target.m_20192_(), 0.0)
                .m_82546_(entity.m_146892_());
        // If the target point sits on the eye position the angles are undefined, so the current
        // rotation is kept.
        if (delta.m_82556_() < 1.0E-6) {
            return;
        }
        // 57.2957763671875 is 180/π as a float. atan2(z, x) minus 90 gives yaw, so a target
        // straight along +z (delta 0, 0, 1) gives 90 - 90 = 0.
        final float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0F;
        final float horizontal = (float) Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        final float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
        entity.f_19859_ = yaw;
        entity.f_19860_ = pitch;
    }

    /**
     * Airborne stun and hit reactions are cleared before capture, so the snapshot records the
     * state without them.
     */
    private static Snapshot snapshot(final LivingEntity entity) {
        ChampionsAirborneStun.cancel(entity);
        HitReactions.release(entity);
        return new Snapshot(entity.m_20068_(), entity.f_19794_, entity.m_20184_());
    }

    private static CombatStatusSnapshot statusSnapshot(final LivingEntity entity) {
        // A one-element array lets the lambda write the result. Without a stats capability, EMPTY
        // is returned and restoreStatus then does nothing.
        final CombatStatusSnapshot[] result = new CombatStatusSnapshot[] {CombatStatusSnapshot.EMPTY};
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            final Status status = data.getStatus();
            result[0] = new CombatStatusSnapshot(true, status.isActionCharging(), status.isChargingKi(),
                    status.isBlocking(), status.isStunEffect(), status.isKnockedDown(),
                    status.isStrikeLocked(), status.getFlightMode(),
                    entity instanceof final ServerPlayer player
                            && (status.getSelectedAction() == ActionMode.FORM
                                || status.getSelectedAction() == ActionMode.STACK)
                            ? TransformationPresentationService.chargeRevision(player) : -1L);
        });
        return result[0];
    }

    private static void restoreStatus(final LivingEntity entity, final CombatStatusSnapshot snapshot) {
        if (entity == null || snapshot == null || !snapshot.present) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            final Status status = data.getStatus();
            // actionCharging is restored for every non-player. For a player it is restored only if
            // canRestoreCharge accepts the revision captured at snapshot time, which is -1 unless
            // the selected action was FORM or STACK.
            if (!(entity instanceof final ServerPlayer player)
                    || TransformationPresentationService.canRestoreCharge(player, snapshot.transformationRevision)) {
                status.setActionCharging(snapshot.actionCharging);
            }
            status.setChargingKi(snapshot.chargingKi);
            status.setBlocking(snapshot.blocking);
            status.setStunEffect(snapshot.stunEffect);
            status.setKnockedDown(snapshot.knockedDown);
            status.setStrikeLocked(snapshot.strikeLocked);
            status.setFlightMode(snapshot.flightMode);
        });
        if (entity instanceof final ServerPlayer player) {
            syncStats(player);
        }
    }

    private static void restore(final LivingEntity entity, final Snapshot snapshot, final boolean restoreVelocity) {
        if (entity == null || snapshot == null) {
            return;
        }
        entity.m_20242_(snapshot.noGravity);
        entity.f_19794_ = snapshot.noPhysics;
        // With restoreVelocity false, the current motion is kept and only the gravity and physics
        // flags are rolled back.
        entity.m_20256_(restoreVelocity ? snapshot.motion : entity.m_20184_());
        entity.m_183634_();
        entity.f_19812_ = true;
        if (entity instanceof final ServerPlayer player) {
            player.f_19864_ = true;
        }
    }

    private static LivingEntity living(final ServerLevel level, final UUID entityId) {
        return level != null && entityId != null
                && level.m_8791_(entityId) instanceof final LivingEntity entity ? entity : null;
    }

    private static LivingEntity participant(final MinecraftServer server, final ServerLevel level, final UUID entityId) {
        final LivingEntity entity = living(level, entityId);
        // If the entity is not in this level, the lookup falls back to the server-wide player list
        // by UUID.
        return entity != null || server == null || entityId == null ? entity
                : server.m_6846_().m_11259_(entityId);
    }

    private static void sendState(final LivingEntity first, final LivingEntity second,
                                  final ChampionsCombatStateS2C.Kind kind,
                                  final ChampionsCombatStateS2C.Phase phase, final int durationTicks) {
        sendState(first, second, kind, phase, durationTicks, sessionFor(first, second));
    }

    private static void sendState(final LivingEntity first, final LivingEntity second,
                                  final ChampionsCombatStateS2C.Kind kind,
                                  final ChampionsCombatStateS2C.Phase phase, final int durationTicks,
                                  final UUID sessionId) {
        if (first == null && second == null) {
            return;
        }
        final int firstId = first == null ? -1 : first.m_19879_();
        final int secondId = second == null ? -1 : second.m_19879_();
        final ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(firstId, secondId, kind, phase,
                durationTicks, sessionId == null ? new UUID(0L, 0L) : sessionId);
        final UUID protocolSession = packet.sessionId();
        // Only a real session with a non-terminal phase registers an expected phase. Its deadline
        // is now + max(1, duration), so a 0-tick state still expires one tick later.
        if ((protocolSession.getMostSignificantBits() != 0L || protocolSession.getLeastSignificantBits() != 0L)) {
            final MinecraftServer server = first != null ? first.m_20194_()
                    : second == null ? null : second.m_20194_();
            if (server != null && phase != ChampionsCombatStateS2C.Phase.END
                    && phase != ChampionsCombatStateS2C.Phase.REJECTED) {
                // Time comes from first's level, then second's level, then the server tick count
                // when neither entity is present.
                final long now = first != null ? first.m_9236_().m_46467_()
                        : second != null ? second.m_9236_().m_46467_() : server.m_129921_();
                final String expectedPhase = phase.name();
                ChampionsCombatEngine.phase(server, protocolSession, expectedPhase,
                        now + Math.max(1, durationTicks));
            }
        }
        if (first != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        }
        // second gets its own copy only if it is a player other than first. first and its trackers
        // are covered above.
        if (second instanceof final ServerPlayer player && second != first) {
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static void sendApproachState(final LivingEntity actor, final UUID sessionId,
                                          final ChampionsCombatApproachStateS2C.Presentation presentation,
                                          final ChampionsCombatApproachStateS2C.Phase phase, final Vec3 heading) {
        if (actor == null || sessionId == null || presentation == null || phase == null) {
            return;
        }
        final Vec3 direction = heading != null
                && Double.isFinite(heading.f_82479_) && Double.isFinite(heading.f_82480_)
                && Double.isFinite(heading.f_82481_) ? heading : Vec3.f_82478_;
        // Non-finite headings become zero. Strength is clamped to [0, 4], so a heading of (0, 0,
        // 6) is sent as unit (0, 0, 1) with strength 4. Near-zero headings send a zero unit
        // vector.
        final double strength = Math.min(4.0, Math.max(0.0, direction.m_82553_()));
        final Vec3 unit = strength > 1.0E-6 ? direction.m_82541_() : Vec3.f_82478_;
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsCombatApproachStateS2C(
                actor.m_19879_(), sessionId, presentation, phase, (float) unit.f_82479_,
                (float) unit.f_82480_, (float) unit.f_82481_, (float) strength), actor);
    }

    /**
     * Lookup order is flow, then grab, then counter step. A session found through first must also
     * include second, unless second is null. A session found through second is not checked against
     * first. The all-zero UUID means no session.
     */
    private static UUID sessionFor(final LivingEntity first, final LivingEntity second) {
        if (first != null) {
            final FlowSession flow = FLOW_BY_ENTITY.get(first.m_20148_());
            if (flow != null && (second == null || flow.first.equals(second.m_20148_())
                    || flow.second.equals(second.m_20148_()))) {
                return flow.id;
            }
            final GrabSession grab = GRAB_BY_ENTITY.get(first.m_20148_());
            if (grab != null && (second == null || grab.holder.equals(second.m_20148_())
                    || grab.victim.equals(second.m_20148_()))) {
                return grab.id;
            }
            final CounterStepState counter = COUNTER_STEPS.get(first.m_20148_());
            if (counter != null && (second == null || counter.attacker.equals(second.m_20148_())
                    || counter.victim.equals(second.m_20148_()))) {
                return counter.id;
            }
        }
        if (second != null) {
            final FlowSession flow = FLOW_BY_ENTITY.get(second.m_20148_());
            if (flow != null) {
                return flow.id;
            } else {
                final GrabSession grab = GRAB_BY_ENTITY.get(second.m_20148_());
                if (grab != null) {
                    return grab.id;
                } else {
                    final CounterStepState counter = COUNTER_STEPS.get(second.m_20148_());
                    if (counter != null) {
                        return counter.id;
                    } else {
                        return new UUID(0L, 0L);
                    }
                }
            }
        } else {
            return new UUID(0L, 0L);
        }
    }

    private static void feedback(final ServerPlayer player, final String key) {
        if (player != null) {
            player.m_5661_(Component.m_237115_("message.dragonminez.combat." + key), true);
        }
    }

    private static void rejectGrab(final ServerPlayer player, final String key) {
        ChampionsGrabDebug.server(
                "GRAB rejected player=%s reason=%s existing=%s blocking=%s using=%s blockLatch=%s",
                player == null ? null : player.m_20148_(), key,
                player == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                player != null && player.m_21254_(), player != null && player.m_6117_(),
                player != null && BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
        // All anchor failures, including the default reason from GrabAnchorResult, are reported to
        // the player as a single "blocked" message.
        final String feedbackKey = switch (key == null ? "" : key) {
            case "anchor_collision", "anchor_los", "no_safe_anchor" -> "blocked";
            default -> key;
        };
        feedback(player, feedbackKey);
        rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
        if (player != null) {
            // A rejected grab also drops any buffered block intent.
            BLOCK_INTENT_UNTIL.remove(player.m_20148_());
        }
    }

    private static void rejectFlow(final ServerPlayer player, final String key) {
        ChampionsGrabDebug.server("FLOW rejected player=%s reason=%s",
                player == null ? null : player.m_20148_(), key);
        feedback(player, key);
        rejectFlowState(player);
    }

    private static void rejectFlowState(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Flow rejections always use the all-zero session, so no expected phase is registered.
        sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW,
                ChampionsCombatStateS2C.Phase.REJECTED, 0, new UUID(0L, 0L));
        syncCombatStatus(player);
    }

    private static void rejectState(final ServerPlayer player,
                                    final ChampionsCombatStateS2C.Kind kind) {
        if (player != null) {
            sendState(player, null, kind, ChampionsCombatStateS2C.Phase.REJECTED, 0);
            syncCombatStatus(player);
        }
    }

    private static String describeGrab(final GrabSession session) {
        return session == null ? "none" : session.id + "/holder=" + session.holder
                + "/victim=" + session.victim + "/strikes=" + session.strikeCount
                + "/charge=" + session.chargeStartedAt + "/closed=" + session.closed;
    }

    private static void feedbackCooldown(final ServerPlayer player, final Component actionName,
                                         final long remainingTicks) {
        if (player == null) {
            return;
        }
        // Ticks are rounded up to whole seconds with a minimum of 1: 21 ticks gives 2 s, 0 ticks
        // gives 1 s.
        final long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
        player.m_5661_(Component.m_237110_("message.dragonminez.combat.cooldown",
                actionName, seconds), true);
    }

    /**
     * Duplicates are removed while first-seen order is kept.
     */
    private static <T> List<T> distinct(final Collection<T> values) {
        return new ArrayList<>(new LinkedHashSet<>(values));
    }

    private static Integer maxTechniqueCooldown(final Map.Entry<String, Integer> cooldown, final int max, final StatsData data) {
        // The key's first 18 characters are dropped before lookup, so a shorter key throws. An
        // unknown technique leaves max unchanged.
        final TechniqueData technique = data.getTechniques().getUnlockedTechniques().get(cooldown.getKey().substring(18));
        return technique == null ? max : Math.max(max, technique.getCooldown());
    }

    private static Map<String, Integer> allCooldowns(final StatsData data) {
        return data.getCooldowns().getAllCooldowns();
    }

    /**
     * The victim loses blocking and both charge states and is held stunned and strike-locked.
     */
    private static void suppressVictimStatus(final StatsData data) {
        data.getStatus().setBlocking(false);
        data.getStatus().setActionCharging(false);
        data.getStatus().setChargingKi(false);
        data.getStatus().setStunEffect(true);
        data.getStatus().setStrikeLocked(true);
    }

    private static Boolean isBlockingStatus(final StatsData data) {
        return data.getStatus().isBlocking();
    }

    private static void clearBlockingStatus(final StatsData data) {
        // Fields are written only when they are currently set.
        if (data.getStatus().isBlocking()) {
            data.getStatus().setBlocking(false);
        }
        if (data.getStatus().isActionCharging()) {
            data.getStatus().setActionCharging(false);
        }
    }

    private static Boolean isDashStunnedStatus(final StatsData data) {
        return data.getStatus().isStunned();
    }
}
