package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

    private record GrabContactResult(boolean contact, String reason) {}
    /**
     * reason() never returns null, and a successful result also reads "no_safe_anchor". Callers
     * must test point(), not reason(), to detect success.
     */
    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            return reason == null ? "no_safe_anchor" : reason;
        }
    }

    /**
     * Candidates are tried in order and the first one that passes every anchor check wins. When no
     * desired anchor exists, the fallback is returned without any checks.
     */
    private static GrabAnchorResult safeGrabAnchorResult(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 fallback
    ) {
        Vec3 desired = GrabAttachmentPolicy.desiredAnchor(actor, other);
        if (desired == null) {
            return fallback == null
                    ? new GrabAnchorResult(null, "no_safe_anchor")
                    : new GrabAnchorResult(fallback, null);
        }
        List<Vec3> candidates = GrabAttachmentPolicy.candidateAnchors(
                desired,
                CosmosEntityGeometry.nearestPosition(actor, other),
                fallback == null ? null : CombatGeometry.point(actor, desired, fallback),
                actor.m_20154_()
        );
        // Only the first failure reason is reported to the caller. The per-kind counts exist only
        // for the debug log.
        String firstFailure = null;
        int collisionCount = 0;
        int losCount = 0;
        int invalidCount = 0;
        for (Vec3 candidate : candidates) {
            String failure = grabAnchorFailureReason(level, actor, other, candidate);
            if (failure == null) return new GrabAnchorResult(candidate, null);
            if (firstFailure == null) firstFailure = failure;
            switch (failure) {
                case "anchor_collision" -> collisionCount++;
                case "anchor_los" -> losCount++;
                default -> invalidCount++;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                "anchor probe failed holder=%s victim=%s desired=%s fallback=%s candidates=%d collision=%d los=%d invalid=%d first=%s holderPos=%s victimPos=%s",
                actor == null ? null : actor.m_20148_(), other == null ? null : other.m_20148_(),
                desired, fallback, candidates.size(), collisionCount, losCount, invalidCount,
                firstFailure, actor == null ? null : actor.m_20182_(), other == null ? null : other.m_20182_());
        // An empty candidate list leaves firstFailure null, so the result falls back to
        // "no_safe_anchor".
        return new GrabAnchorResult(null, firstFailure == null ? "no_safe_anchor" : firstFailure);
    }

    private static GrabContactResult grabContact(
            ServerLevel level, GrabSession session, LivingEntity actor, LivingEntity other, Vec3 sweep
    ) {
        if (level == null || actor == null || other == null || sweep == null
                || !actor.m_6084_() || !other.m_6084_() || actor.m_9236_() != other.m_9236_()) {
            return new GrabContactResult(false, "invalid");
        }
        // The distance is measured between entity positions, not boxes. The 3.85 cap is checked
        // before the costlier line-of-sight test.
        if ((float) Math.sqrt(actor.m_20280_(other)) > 3.85) return new GrabContactResult(false, "distance");
        if (!CombatGeometry.hasLineOfSight(actor, other)) return new GrabContactResult(false, "line_of_sight");

        Vec3 toOther = CosmosEntityGeometry.nearestBox(actor, other).m_82399_()
                .m_82546_(actor.m_146892_());
        // The target centre sits at the eye, so no direction exists and the cone test would
        // normalise a zero vector. This case counts as contact.
        if (toOther.m_82556_() <= 1e-06) return new GrabContactResult(true, "overlap");

        // Only targets in front of the attacker's look direction can be grabbed.
        Vec3 look = actor.m_20154_();
        // A dot product of 0.18 allows a half-angle of about 79.6 degrees around the look
        // direction. A look vector of zero length always fails.
        if (look.m_82556_() <= 1e-06
                || look.m_82541_().m_82526_(toOther.m_82541_()) < 0.18D) {
            return new GrabContactResult(false, "front_cone");
        }

        AABB sweptBox = actor.m_20191_().m_82369_(sweep).m_82400_(0.2D);
        AABB victimBox = CosmosEntityGeometry.nearestBox(actor, other).m_82400_(0.2D);
        // Adding the victim's previous box to the current one lets a victim that moved since the
        // last tick still register contact.
        if (session != null && session.previousVictimBox != null) {
            victimBox = union(victimBox, CombatGeometry.box(actor, actor.m_20182_(), session.previousVictimBox)
                    .m_82400_(0.2D));
        }
        if (!sweptBox.m_82381_(victimBox)) return new GrabContactResult(false, "swept_aabb");

        Vec3 eye = actor.m_146892_();
        // Contact holds if the eye-to-sweep ray enters the padded victim box, or if the attacker's
        // own padded box already touches it.
        boolean connected = victimBox.m_82371_(eye, eye.m_82549_(sweep)).isPresent()
                || victimBox.m_82381_(actor.m_20191_().m_82400_(0.2D));
        return new GrabContactResult(connected, connected ? "connected" : "ray");
    }

    /**
     * Returns the smallest box that contains both inputs.
     */
    private static AABB union(AABB first, AABB second) {
        return new AABB(
                Math.min(first.f_82288_, second.f_82288_),
                Math.min(first.f_82289_, second.f_82289_),
                Math.min(first.f_82290_, second.f_82290_),
                Math.max(first.f_82291_, second.f_82291_),
                Math.max(first.f_82292_, second.f_82292_),
                Math.max(first.f_82293_, second.f_82293_)
        );
    }

    /**
     * A null failure reason means the point passed every anchor check.
     */
    private static boolean isSafeGrabPoint(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 point
    ) {
        return grabAnchorFailureReason(level, actor, other, point) == null;
    }

    private static String grabAnchorFailureReason(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 point
    ) {
        return GrabAttachmentPolicy.anchorFailureReason(level, actor, other, point);
    }

    /**
     * side is forwardDir turned 90 degrees in the horizontal plane; forward (1,0,0) gives side
     * (0,0,1). The result is null if the moved box collides or the eye-level ray to the point is
     * blocked.
     */
    private static Vec3 safeCombatPoint(
            ServerLevel level, LivingEntity actor, LivingEntity other, double forward, double lateral
    ) {
        Vec3 delta = CosmosEntityGeometry.delta(other, actor);
        Vec3 flat = new Vec3(delta.f_82479_, 0, delta.f_82481_);
        // Entities stacked vertically give no horizontal direction, so +Z is used instead.
        if (flat.m_82556_() < 1e-06) flat = new Vec3(0, 0, 1);
        Vec3 forwardDir = flat.m_82541_();
        Vec3 side = new Vec3(-forwardDir.f_82481_, 0, forwardDir.f_82479_);
        Vec3 point = CosmosEntityGeometry.nearestPosition(actor, other)
                .m_82549_(forwardDir.m_82490_(forward))
                .m_82549_(side.m_82490_(lateral));
        if (!level.m_45756_(actor, actor.m_20191_()
                .m_82383_(point.m_82546_(actor.m_20182_())))) return null;
        return level.m_45547_(new ClipContext(actor.m_146892_(),
                point.m_82520_(0, actor.m_20192_(), 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS ? point : null;
    }

    /**
     * backDistance is raised to at least 0.25. Subtracting half the actor's height puts the
     * actor's vertical centre level with the target's centre.
     */
    private static Vec3 safeCombatPoint3d(
            ServerLevel level, LivingEntity actor, LivingEntity other, double backDistance, double lateral
    ) {
        if (level == null || actor == null || other == null) return null;
        Vec3 actorCenter = actor.m_20191_().m_82399_();
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(actor, other).m_82399_();
        Vec3 flat = new Vec3(actorCenter.f_82479_ - targetCenter.f_82479_, 0D,
                actorCenter.f_82481_ - targetCenter.f_82481_);
        // The direction falls back in order: horizontal separation first, then the actor's
        // reversed horizontal look, then +Z.
        if (flat.m_82556_() < 1e-06) {
            Vec3 look = actor.m_20154_();
            flat = new Vec3(look.f_82479_, 0D, look.f_82481_).m_82490_(-1D);
        }
        if (flat.m_82556_() < 1e-06) flat = new Vec3(0D, 0D, 1D);
        Vec3 back = flat.m_82541_();
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        return safeRelocation(level, actor,
                targetCenter.m_82549_(back.m_82490_(Math.max(0.25D, backDistance))).m_82549_(side.m_82490_(lateral))
                        .m_82520_(0D, -actor.m_20206_() * 0.5D, 0D),
                targetCenter);
    }

    private static Vec3 safeVanishPoint(
            ServerLevel level, LivingEntity actor, LivingEntity enemy
    ) {
        return safeVanishPoint(level, actor, enemy, null);
    }

    private static Vec3 safeVanishPoint(
            ServerLevel level, LivingEntity actor, LivingEntity enemy, Vec3 preferredDirection
    ) {
        if (level == null || actor == null || enemy == null) return null;
        Vec3 enemyCenter = CosmosEntityGeometry.nearestBox(actor, enemy).m_82399_();
        Vec3 back = horizontalUnit(preferredDirection);
        if (back == null) back = horizontalBehindDirection(enemy, actor);
        if (back == null) back = new Vec3(0D, 0D, 1D);
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        // Fifteen candidates are tried, nearest distance first. Within each distance, directly
        // behind comes first, then alternating sides at widening offsets.
        for (double distance : new double[]{ 1.3D, 1.6D, 2.4D }) {
            for (double lateral : new double[]{ 0D, -0.85D, 0.85D, -1.45D, 1.45D }) {
                Vec3 candidate = safeRelocation(
                        level,
                        actor,
                        enemyCenter.m_82549_(back.m_82490_(distance)).m_82549_(side.m_82490_(lateral))
                                .m_82520_(0D, -actor.m_20206_() * 0.5D, 0D),
                        enemyCenter
                );
                if (candidate != null && rearSegmentClear(level, actor, enemyCenter, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Unlike safeVanishPoint, the actor's feet are placed at the enemy's feet height rather than
     * centred on the enemy's centre, and the lateral offsets are narrower.
     */
    private static Vec3 safeDefensiveVanishPoint(ServerLevel level, LivingEntity actor, LivingEntity enemy) {
        if (level == null || actor == null || enemy == null) return null;
        Vec3 back = horizontalBehindDirection(enemy, actor);
        if (back == null) back = new Vec3(0D, 0D, 1D);
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        Vec3 enemyCenter = CosmosEntityGeometry.nearestBox(actor, enemy).m_82399_();
        int candidates = 0;
        for (double distance : new double[]{ 1.3D, 1.6D, 2.4D }) {
            for (double lateral : new double[]{ 0D, -0.75D, 0.75D, -1.25D, 1.25D }) {
                candidates++;
                Vec3 raw = enemyCenter.m_82549_(back.m_82490_(distance)).m_82549_(side.m_82490_(lateral));
                Vec3 candidate = safeRelocation(level, actor,
                        new Vec3(raw.f_82479_, enemy.m_20186_(), raw.f_82481_), enemyCenter);
                if (candidate != null && rearSegmentClear(level, actor, enemyCenter, candidate)) return candidate;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish point failed victim=%s attacker=%s candidates=%d behind=%s attackerCenter=%s victimPos=%s",
                actor.m_20148_(), enemy.m_20148_(), candidates, back, enemyCenter, actor.m_20182_());
        return null;
    }

    /**
     * Returns null for a null vector, a non-finite X or Z, or a vector with almost no horizontal
     * component.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.f_82479_) || !Double.isFinite(vector.f_82481_)) return null;
        Vec3 flat = new Vec3(vector.f_82479_, 0D, vector.f_82481_);
        return flat.m_82556_() <= 1e-06 ? null : flat.m_82541_();
    }

    /**
     * Uses the reverse of the victim's horizontal look. If the victim looks straight up or down,
     * the reversed horizontal delta from CosmosEntityGeometry.delta is used instead.
     */
    private static Vec3 horizontalBehindDirection(LivingEntity victim, LivingEntity attacker) {
        if (victim == null) return null;
        Vec3 direction = horizontalUnit(victim.m_20154_());
        if (direction == null && attacker != null) {
            Vec3 opposite = horizontalUnit(CosmosEntityGeometry.delta(victim, attacker));
            if (opposite != null) direction = opposite;
        }
        return direction == null ? null : direction.m_82490_(-1D);
    }

    /**
     * Both checks use the actor's current state. The box is shifted by point minus the current
     * position, and the ray runs from the actor's current eye to lookTarget, not from the new
     * point.
     */
    private static Vec3 safeRelocation(ServerLevel level, LivingEntity actor, Vec3 point, Vec3 lookTarget) {
        if (level == null || actor == null || point == null || lookTarget == null
                || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) {
            return null;
        }
        if (!level.m_45756_(actor, actor.m_20191_()
                .m_82383_(point.m_82546_(actor.m_20182_())))) return null;
        return level.m_45547_(new ClipContext(actor.m_146892_(), lookTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS
                ? point : null;
    }

    /**
     * The ray runs from the enemy centre to the candidate's mid-height, so a wall between enemy
     * and landing spot rejects the candidate.
     */
    private static boolean rearSegmentClear(ServerLevel level, LivingEntity actor, Vec3 enemyCenter, Vec3 actorTarget) {
        if (level == null || actor == null || enemyCenter == null || actorTarget == null) return false;
        Vec3 from = actorTarget.m_82520_(0D, actor.m_20206_() * 0.5D, 0D);
        return level.m_45547_(new ClipContext(enemyCenter, from, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * StaminaRaiz.marcar returns the previous value and the finally block restores it, so nested
     * calls unwind correctly and a throwing damage call cannot leave the multiplier set.
     */
    private static void hurt(LivingEntity actor, LivingEntity other, double multiplier) {
        double previousStaminaFrac = StaminaRaiz.marcar(multiplier);
        try {
            hurtComFracao(actor, other, multiplier);
        } finally {
            StaminaRaiz.restaurar(previousStaminaFrac);
        }
    }

    /**
     * The exact BigDecimal path runs only when the attacker yields an exact base and the target is
     * exact too; otherwise the float path applies. Both paths floor damage at 1, so a zero,
     * negative or non-finite multiplier still deals 1. For example, base 8 with multiplier 0.5
     * gives 4, and multiplier 0 gives 1.
     */
    private static void hurtComFracao(LivingEntity actor, LivingEntity other, double multiplier) {
        BigDecimal exactBase = exactAttackDamage(actor, other);
        BigDecimal exactMultiplier = finiteCoefficient(multiplier);
        if (exactBase != null && ChampionsExactHealthService.isExact(other)) {
            ChampionsCombatDamageGateway.hurt(actor, other,
                    exactBase.multiply(exactMultiplier).max(BigDecimal.ONE), true);
            return;
        }
        ChampionsCombatDamageGateway.hurt(actor, other,
                (float) Math.max(1D, attackDamage(actor, other)
                        * Math.max(0D, multiplier)), true);
    }

    private static BigDecimal exactAttackDamage(LivingEntity actor) {
        return exactAttackDamage(actor, null);
    }

    /**
     * Lookup order is player stats first, then the "melee" override, then the attack-damage
     * attribute. A non-finite attribute returns null, which sends the caller to the float path.
     */
    private static BigDecimal exactAttackDamage(LivingEntity actor, LivingEntity target) {
        if (actor == null || !ChampionsExactHealthService.isExact(actor)) return null;
        if (actor instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return stats.getMeleeDamageExact(target);
        }
        BigDecimal override = ChampionsExactHealthService.override(actor, "melee");
        if (override != null) return override;
        double vanilla = actor.m_21133_(Attributes.f_22281_);
        return Double.isFinite(vanilla) ? BigDecimal.valueOf(Math.max(1D, vanilla)) : null;
    }

    private static BigDecimal finiteCoefficient(double multiplier) {
        return Double.isFinite(multiplier) && multiplier > 0D ? BigDecimal.valueOf(multiplier)
                : BigDecimal.ZERO;
    }

    private static double attackDamage(LivingEntity actor) {
        return attackDamage(actor, null);
    }

    private static double attackDamage(LivingEntity actor, LivingEntity target) {
        if (actor instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return Math.max(1D, stats.getMeleeDamage(target));
        }
        return Math.max(1D, actor.m_21133_(Attributes.f_22281_));
    }

    /**
     * Even steps punch left and odd steps punch right; the low bit also works for negative steps.
     * The finisher plays slower and skips the per-hit impact cue here.
     */
    private static void playFlowMelee(LivingEntity actor, LivingEntity other, boolean finisher, int step) {
        ChampionsInstanceService.runScoped(actor, () -> {
            String animation = finisher ? "combat.gutkick_right"
                    : ((step & 1) == 0 ? "combat.one_handed_punch_left"
                    : "combat.one_handed_punch_right");
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(actor.m_19879_(), animation, false, finisher ? 1.05f : 2f), actor);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            if (!finisher) flowImpactCue(actor, other, false, step);
        });
    }

    private static void flowImpactCue(LivingEntity actor, LivingEntity other, boolean finisher, int step) {
        ChampionsInstanceService.runScoped(actor, () -> {
            if (!(actor.m_9236_() instanceof ServerLevel level)) return;
            // The effect point sits 75% of the way from the actor's centre to the target's nearest
            // centre.
            Vec3 point = actor.m_20191_().m_82399_()
                    .m_165921_(CosmosEntityGeometry.nearestBox(actor, other).m_82399_(), 0.75D);
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                    finisher ? MainSounds.CRITICO1.get()
                            : (step & 1) == 0 ? MainSounds.GOLPE2.get() : MainSounds.GOLPE1.get(),
                    SoundSource.PLAYERS, finisher ? 1f : 0.7f, finisher ? 0.95f : 1.08f);
            level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                    finisher ? 14 : 5, 0.35D, 0.35D, 0.35D, 0.08D);
        });
    }

    private static void playGrabStrike(LivingEntity actor, int stage) {
        if (actor == null) return;
        ChampionsInstanceService.runScoped(actor, () -> {
            actor.m_21011_(InteractionHand.OFF_HAND, true);
            if (!(actor.m_9236_() instanceof ServerLevel level)) return;
            Vec3 effect = actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(0.55D))
                    .m_82520_(0D, actor.m_20206_() * (stage == 4 ? 0.9D : 0.62D), 0D);
            level.m_8767_(ParticleTypes.f_123797_, effect.f_82479_, effect.f_82480_, effect.f_82481_, 6,
                    0.18D, 0.18D, 0.18D, 0.08D);
            // Any stage outside 1 to 3, including 0 and values above 4, uses CRITICO2.
            SoundEvent sound = switch (stage) {
                case 1 -> MainSounds.GOLPE2.get();
                case 2 -> MainSounds.GOLPE5.get();
                case 3 -> MainSounds.CRITICO1.get();
                default -> MainSounds.CRITICO2.get();
            };
            level.m_6263_(null, effect.f_82479_, effect.f_82480_, effect.f_82481_, sound,
                    SoundSource.PLAYERS, 1f, 1f);
        });
    }

    private static void sendGrabPresentation(
            LivingEntity actor, LivingEntity other, UUID id, GrabPresentationS2C.Event event, int index, float rotation
    ) {
        // The message is routed through the actor, or through the victim when the actor is null. A
        // player victim who is not the router also receives a direct copy.
        LivingEntity authority = actor != null ? actor : other;
        if (authority == null) return;
        GrabPresentationS2C message = new GrabPresentationS2C(
                actor == null ? -1 : actor.m_19879_(),
                other == null ? -1 : other.m_19879_(), id == null ? new UUID(0, 0) : id,
                event, index, rotation);
        NetworkHandler.sendToTrackingEntityAndSelf(message, authority);
        if (other instanceof ServerPlayer player && other != authority)
            NetworkHandler.sendToPlayer(message, player);
    }

    private static void playGrabSound(LivingEntity actor, SoundEvent sound, float volume, float pitch) {
        if (actor == null || !(actor.m_9236_() instanceof ServerLevel level)) return;
        ChampionsInstanceService.runScoped(actor,
                () -> level.m_6263_(null, actor.m_20185_(), actor.m_20186_(), actor.m_20189_(),
                        sound, SoundSource.PLAYERS, volume, pitch));
    }

    /**
     * heldTicks is clamped to 0..30. At 15 ticks, charge is 0.5, power is 1.75 and lift is 0.18 +
     * 0.1 = 0.28. At 30 ticks or more, power is 2.4 and lift is 0.38.
     */
    private static Vec3 grabThrowVelocity(LivingEntity actor, long heldTicks) {
        long clamped = Math.max(0L, Math.min(30L, heldTicks));
        double charge = clamped / 30.0D;
        double power = Mth.m_14139_(charge, 1.1D, 2.4D);
        return actor.m_20154_().m_82541_().m_82490_(power)
                .m_82520_(0D, 0.18D + clamped / 150.0D, 0D);
    }

    /**
     * Records when the toss happens and its velocity on the session, then tells clients using the
     * actor's current yaw.
     */
    private static void startGrabToss(
            LivingEntity actor, LivingEntity other, GrabSession session, Vec3 tossVelocity, long tossAt
    ) {
        session.tossAt = tossAt;
        session.tossVelocity = tossVelocity;
        sendGrabPresentation(actor, other, session.id, GrabPresentationS2C.Event.TOSS, 0, actor.m_146908_());
    }

}
