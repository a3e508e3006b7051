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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * The reason() accessor never returns null and falls back to "no_safe_anchor". A successful
     * result is built with a null reason, so it also reports "no_safe_anchor". Check point()
     * before reading the reason.
     */
    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            return reason == null ? "no_safe_anchor" : reason;
        }
    }

    private record GrabContactResult(boolean contact, String reason) {
    }

    /**
     * Returns the first candidate that passes the anchor check, so the order of the candidate list
     * decides which point is chosen. If no desired anchor exists, the fallback is returned as it
     * is, without any check. On failure the reported reason is the first one seen, not the most
     * frequent one.
     */
    private static GrabAnchorResult safeGrabAnchorResult(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 fallback) {
        Vec3 desired = GrabAttachmentPolicy.desiredAnchor(holder, victim);
        if (desired == null) return fallback == null
                ? new GrabAnchorResult(null, "no_safe_anchor")
                : new GrabAnchorResult(fallback, null);

        // When fallback is null, a null slot is passed to candidateAnchors, which must tolerate
        // it.
        List<Vec3> candidates = GrabAttachmentPolicy.candidateAnchors(
                desired,
                CosmosEntityGeometry.nearestPosition(holder, victim),
                fallback == null ? null : CombatGeometry.point(holder, desired, fallback),
                holder.m_20154_());
        String firstFailure = null;
        int collisionFailures = 0;
        int losFailures = 0;
        int invalidFailures = 0;
        for (Vec3 candidate : candidates) {
            String failure = grabAnchorFailureReason(level, holder, victim, candidate);
            if (failure == null) return new GrabAnchorResult(candidate, null);
            if (firstFailure == null) firstFailure = failure;
            // Only "anchor_collision" and "anchor_los" get their own counters. Every other reason
            // counts as invalid. The counters only feed the log below.
            switch (failure) {
                case "anchor_collision" -> collisionFailures++;
                case "anchor_los" -> losFailures++;
                default -> invalidFailures++;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                "anchor probe failed holder=%s victim=%s desired=%s fallback=%s candidates=%d collision=%d los=%d invalid=%d first=%s holderPos=%s victimPos=%s",
                holder == null ? null : holder.m_20148_(),
                victim == null ? null : victim.m_20148_(),
                desired,
                fallback,
                candidates.size(),
                collisionFailures,
                losFailures,
                invalidFailures,
                firstFailure,
                holder == null ? null : holder.m_20182_(),
                victim == null ? null : victim.m_20182_());
        return new GrabAnchorResult(null, firstFailure == null ? "no_safe_anchor" : firstFailure);
    }

    /**
     * The checks run in a fixed order and the first one that fails returns its own reason.
     * Reordering them changes the reason callers see. Only the final step can report "ray" or
     * "connected".
     */
    private static GrabContactResult grabContact(ServerLevel level, GrabSession session, LivingEntity holder, LivingEntity victim, Vec3 displacement) {
        if (level == null || holder == null || victim == null || displacement == null || !holder.m_6084_()
                || !victim.m_6084_() || holder.m_9236_() != victim.m_9236_()) return new GrabContactResult(false, "invalid");
        // The limit is inclusive, so a gap of exactly 3.85 still passes.
        if ((float) Math.sqrt(holder.m_20280_(victim)) > 3.85D) {
            return new GrabContactResult(false, "distance");
        }
        if (!CombatGeometry.hasLineOfSight(holder, victim)) {
            return new GrabContactResult(false, "line_of_sight");
        }
        Vec3 toTarget = CosmosEntityGeometry.nearestBox(holder, victim).m_82399_().m_82546_(holder.m_146892_());
        // When the two points coincide, the offset cannot be normalized. Contact is granted as
        // "overlap" before the cone test would divide by a near-zero length.
        if (toTarget.m_82556_() <= 1.0E-6D) return new GrabContactResult(true, "overlap");
        Vec3 look = holder.m_20154_();
        // A near-zero look vector also rejects here, because it cannot be normalized. The 0.18
        // threshold applies to the product of the two normalized vectors.
        if (look.m_82556_() <= 1.0E-6D || look.m_82541_().m_82526_(toTarget.m_82541_()) < 0.18D) {
            return new GrabContactResult(false, "front_cone");
        }
        // The swept box and the target box are both inflated by 0.20 so that grazing contact still
        // counts.
        AABB swept = holder.m_20191_().m_82369_(displacement).m_82400_(0.20D);
        AABB targetBox = CosmosEntityGeometry.nearestBox(holder, victim).m_82400_(0.20D);
        // Also accept contact against where the victim was last tick.
        if (session != null && session.previousVictimBox != null) {
            // The union widens the target box rather than replacing it, so contact with either the
            // current box or last tick's box qualifies.
            targetBox = union(targetBox,
                    CombatGeometry.box(holder, holder.m_20182_(), session.previousVictimBox).m_82400_(0.20D));
        }
        if (!swept.m_82381_(targetBox)) return new GrabContactResult(false, "swept_aabb");
        Vec3 start = holder.m_146892_();
        Vec3 end = start.m_82549_(displacement);
        // The second test covers a zero-length displacement, where the ray segment degenerates and
        // cannot register a hit.
        boolean hit = targetBox.m_82371_(start, end).isPresent()
                || targetBox.m_82381_(holder.m_20191_().m_82400_(0.20D));
        return new GrabContactResult(hit, hit ? "connected" : "ray");
    }

    /**
     * Smallest box enclosing both inputs. The argument order does not matter.
     */
    private static AABB union(AABB first, AABB second) {
        return new AABB(
                Math.min(first.f_82288_, second.f_82288_),
                Math.min(first.f_82289_, second.f_82289_),
                Math.min(first.f_82290_, second.f_82290_),
                Math.max(first.f_82291_, second.f_82291_),
                Math.max(first.f_82292_, second.f_82292_),
                Math.max(first.f_82293_, second.f_82293_));
    }

    private static boolean isSafeGrabPoint(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 point) {
        return grabAnchorFailureReason(level, holder, victim, point) == null;
    }

    private static String grabAnchorFailureReason(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 point) {
        return GrabAttachmentPolicy.anchorFailureReason(level, holder, victim, point);
    }

    /**
     * The candidate is accepted only if the moved box is free and the clip toward its raised point
     * misses. Otherwise the result is null. A zero horizontal delta defaults to +Z.
     */
    private static Vec3 safeCombatPoint(ServerLevel level, LivingEntity source, LivingEntity target, double radius, double side) {
        Vec3 approach = CosmosEntityGeometry.delta(target, source);
        approach = new Vec3(approach.f_82479_, 0.0D, approach.f_82481_);
        if (approach.m_82556_() < 1.0E-6D) approach = new Vec3(0.0D, 0.0D, 1.0D);
        approach = approach.m_82541_();
        // This is the approach rotated a quarter turn in the horizontal plane. For example,
        // approach (1,0,0) gives lateral (0,0,1).
        Vec3 lateral = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
        Vec3 candidate = CosmosEntityGeometry.nearestPosition(source, target)
                .m_82549_(approach.m_82490_(radius))
                .m_82549_(lateral.m_82490_(side));
        AABB moved = source.m_20191_().m_82383_(candidate.m_82546_(source.m_20182_()));
        if (!level.m_45756_(source, moved)) return null;

        HitResult hit = level.m_45547_(new ClipContext(source.m_146892_(), candidate.m_82520_(0.0D, source.m_20192_(), 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS ? candidate : null;
    }

    /**
     * The direction falls back in three steps: the horizontal offset between centres, then the
     * reversed horizontal look, then +Z. The radius is clamped to at least 0.25 so the point never
     * sits on the target centre.
     */
    private static Vec3 safeCombatPoint3d(ServerLevel level, LivingEntity source, LivingEntity target, double radius, double side) {
        if (level == null || source == null || target == null) return null;
        Vec3 sourceCenter = source.m_20191_().m_82399_();
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(source, target).m_82399_();
        Vec3 approach = new Vec3(
                sourceCenter.f_82479_ - targetCenter.f_82479_,
                0.0,
                sourceCenter.f_82481_ - targetCenter.f_82481_);
        if (approach.m_82556_() < 1.0E-6D) {
            Vec3 look = source.m_20154_();
            approach = new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82490_(-1.0D);
        }
        if (approach.m_82556_() < 1.0E-6D) approach = new Vec3(0.0D, 0.0D, 1.0D);
        approach = approach.m_82541_();
        Vec3 lateral = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
        Vec3 center = targetCenter
                .m_82549_(approach.m_82490_(Math.max(0.25D, radius)))
                .m_82549_(lateral.m_82490_(side));
        // This converts a box centre to a base position. For a source of height 1.8, the candidate
        // sits 0.9 below the computed centre.
        Vec3 candidate = center.m_82520_(0.0D, -source.m_20206_() * 0.5D, 0.0D);
        return safeRelocation(level, source, candidate, targetCenter);
    }

    private static Vec3 safeVanishPoint(ServerLevel level, LivingEntity source, LivingEntity target) {
        return safeVanishPoint(level, source, target, null);
    }

    /**
     * A sampled direction takes priority over the target's facing. Fifteen points are tried,
     * nearest distance first, each starting centred and then widening alternately to each side.
     * The first point that passes both tests wins. If none passes, the result is null.
     */
    private static Vec3 safeVanishPoint(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 sampledBehind) {
        if (level == null || source == null || target == null) return null;
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(source, target).m_82399_();
        Vec3 behind = horizontalUnit(sampledBehind);
        if (behind == null) behind = horizontalBehindDirection(target, source);
        if (behind == null) behind = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);

        double[] distances = {1.30D, 1.60D, 2.40D};
        double[] sides = {0.00D, -0.85D, 0.85D, -1.45D, 1.45D};
        for (double distance : distances) {
            for (double lateral : sides) {
                Vec3 center = targetCenter
                        .m_82549_(behind.m_82490_(distance))
                        .m_82549_(side.m_82490_(lateral));
                Vec3 candidate = center.m_82520_(0.0D, -source.m_20206_() * 0.5D, 0.0D);
                Vec3 safe = safeRelocation(level, source, candidate, targetCenter);
                // safeRelocation traces from the source's current position. The rear segment
                // additionally requires a clear line from the target centre to the new spot.
                if (safe != null && rearSegmentClear(level, source, targetCenter, safe)) return safe;
            }
        }
        return null;
    }

    /**
     * This mirrors safeVanishPoint but relocates the victim behind the attacker. It uses narrower
     * side offsets, and its Y comes from attacker.m_20186_() instead of lowering a centre by half
     * the mover's height.
     */
    private static Vec3 safeDefensiveVanishPoint(ServerLevel level, LivingEntity victim, LivingEntity attacker) {
        if (level == null || victim == null || attacker == null) return null;
        Vec3 behind = horizontalBehindDirection(attacker, victim);
        if (behind == null) behind = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);
        Vec3 attackerCenter = CosmosEntityGeometry.nearestBox(victim, attacker).m_82399_();
        double[] distances = {1.30D, 1.60D, 2.40D};
        double[] sides = {0.00D, -0.75D, 0.75D, -1.25D, 1.25D};
        // This count only feeds the log. When the method reaches the log, the count is always 15.
        int candidates = 0;
        for (double distance : distances) {
            for (double lateral : sides) {
                candidates++;
                Vec3 center = attackerCenter
                        .m_82549_(behind.m_82490_(distance))
                        .m_82549_(side.m_82490_(lateral));
                Vec3 candidate = new Vec3(center.f_82479_, attacker.m_20186_(), center.f_82481_);
                Vec3 safe = safeRelocation(level, victim, candidate, attackerCenter);
                if (safe != null && rearSegmentClear(level, victim, attackerCenter, safe)) return safe;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish point failed victim=%s attacker=%s candidates=%d behind=%s attackerCenter=%s victimPos=%s",
                victim.m_20148_(),
                attacker.m_20148_(),
                candidates,
                behind,
                attackerCenter,
                victim.m_20182_());
        return null;
    }

    /**
     * Returns null for null input, non-finite x or z, or a near-zero horizontal length. Y is
     * dropped, so a purely vertical vector yields null.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.f_82479_) || !Double.isFinite(vector.f_82481_)) return null;
        Vec3 horizontal = new Vec3(vector.f_82479_, 0.0D, vector.f_82481_);
        return horizontal.m_82556_() <= 1.0E-6D ? null : horizontal.m_82541_();
    }

    /**
     * Returns the opposite of the target's horizontal facing. If the facing has no horizontal
     * part, it uses the opposite of delta(target, source).
     */
    private static Vec3 horizontalBehindDirection(LivingEntity target, LivingEntity source) {
        if (target == null) return null;
        Vec3 forward = horizontalUnit(target.m_20154_());
        if (forward == null && source != null) {
            Vec3 fromTarget = horizontalUnit(CosmosEntityGeometry.delta(target, source));
            if (fromTarget != null) forward = fromTarget;
        }
        return forward == null ? null : forward.m_82490_(-1.0D);
    }

    /**
     * Non-finite coordinates are rejected before the box is moved, so NaN never reaches the
     * collision query.
     */
    private static Vec3 safeRelocation(ServerLevel level, LivingEntity source, Vec3 candidate, Vec3 lookAt) {
        if (level == null || source == null || candidate == null || lookAt == null
                || !Double.isFinite(candidate.f_82479_) || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_)) {
            return null;
        }
        AABB moved = source.m_20191_().m_82383_(candidate.m_82546_(source.m_20182_()));
        if (!level.m_45756_(source, moved)) return null;

        HitResult hit = level.m_45547_(new ClipContext(source.m_146892_(), lookAt,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS ? candidate : null;
    }

    private static boolean rearSegmentClear(ServerLevel level, LivingEntity source, Vec3 targetCenter, Vec3 candidate) {
        if (level == null || source == null || targetCenter == null || candidate == null) return false;
        Vec3 candidateCenter = candidate.m_82520_(0.0D, source.m_20206_() * 0.5D, 0.0D);
        HitResult hit = level.m_45547_(new ClipContext(targetCenter, candidateCenter,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The exact path needs both an exact base for the attacker and an exact victim. Otherwise
     * float damage is used. Both paths floor the result at 1. For example, a base of 40 at ratio
     * 0.25 gives 10, and ratio -1 gives 1.
     */
    private static void hurt(LivingEntity attacker, LivingEntity victim, double ratio) {
        BigDecimal exactBase = exactAttackDamage(attacker, victim);
        BigDecimal multiplier = finiteCoefficient(ratio);
        if (exactBase != null && ChampionsExactHealthService.isExact(victim)) {
            ChampionsCombatDamageGateway.hurt(attacker, victim,
                    exactBase.multiply(multiplier).max(BigDecimal.ONE), true);
            return;
        }
        float damage = (float) Math.max(1.0D, attackDamage(attacker, victim) * Math.max(0.0D, ratio));
        ChampionsCombatDamageGateway.hurt(attacker, victim, damage, true);
    }

    private static BigDecimal exactAttackDamage(LivingEntity attacker) {
        return exactAttackDamage(attacker, null);
    }

    /**
     * Precedence is player stats, then the "melee" override, then the attribute floored at 1. A
     * player with no stats falls through to the override. The result is null for a non-exact
     * attacker or a non-finite attribute.
     */
    private static BigDecimal exactAttackDamage(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || !ChampionsExactHealthService.isExact(attacker)) return null;
        if (attacker instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return stats.getMeleeDamageExact(target);
        }
        BigDecimal override = ChampionsExactHealthService.override(attacker, "melee");
        if (override != null) return override;
        double attribute = attacker.m_21133_(Attributes.f_22281_);
        return Double.isFinite(attribute) ? BigDecimal.valueOf(Math.max(1.0D, attribute)) : null;
    }

    /**
     * NaN, infinities, zero and negatives all map to zero. hurt() then floors the damage at one.
     */
    private static BigDecimal finiteCoefficient(double value) {
        return Double.isFinite(value) && value > 0.0D ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
    }

    private static double attackDamage(LivingEntity attacker) {
        return attackDamage(attacker, null);
    }

    /**
     * Unlike the exact path, this path does not check for finiteness.
     */
    private static double attackDamage(LivingEntity attacker, LivingEntity target) {
        if (attacker instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return Math.max(1.0D, stats.getMeleeDamage(target));
        }
        return Math.max(1.0D, attacker.m_21133_(Attributes.f_22281_));
    }

    /**
     * The parity of beat alternates the left and right punches. A finisher uses its own animation,
     * passes 1.05 instead of 2.0, and plays no impact cue here.
     */
    private static void playFlowMelee(LivingEntity attacker, LivingEntity victim, boolean finisher, int beat) {
        ChampionsInstanceService.runScoped(attacker, () -> {
            var animation = finisher
                    ? "combat.gutkick_right"
                    : ((beat & 1) == 0 ? "combat.one_handed_punch_left" : "combat.one_handed_punch_right");
            NetworkHandler.sendToTrackingEntityAndSelf(new MeleeAnimationS2C(
                    attacker.m_19879_(), animation, false, finisher ? 1.05F : 2.0F), attacker);
            attacker.m_21011_(InteractionHand.MAIN_HAND, true);
            if (!finisher) flowImpactCue(attacker, victim, false, beat);
        });
    }

    private static void flowImpactCue(LivingEntity attacker, LivingEntity victim, boolean finisher, int beat) {
        ChampionsInstanceService.runScoped(attacker, () -> {
            if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
            var center = attacker.m_20191_().m_82399_().m_165921_(
                    CosmosEntityGeometry.nearestBox(attacker, victim).m_82399_(), 0.75D);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    finisher ? MainSounds.CRITICO1.get()
                            : ((beat & 1) == 0 ? MainSounds.GOLPE2.get() : MainSounds.GOLPE1.get()),
                    SoundSource.PLAYERS, finisher ? 1.0F : 0.70F, finisher ? 0.95F : 1.08F);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    finisher ? 14 : 5, 0.35D, 0.35D, 0.35D, 0.08D);
        });
    }

    /**
     * Kinds 1 to 3 each pick a distinct sound, and any other value uses CRITICO2. Only kind 4
     * raises the effect point, to 0.90 of the height instead of 0.62. The off-hand swing runs even
     * when the level is not a ServerLevel.
     */
    private static void playGrabStrike(LivingEntity attacker, int kind) {
        if (attacker == null) return;
        ChampionsInstanceService.runScoped(attacker, () -> {
            attacker.m_21011_(InteractionHand.OFF_HAND, true);
            if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
            var center = attacker.m_20182_().m_82549_(attacker.m_20154_().m_82490_(0.55D))
                    .m_82520_(0.0D, attacker.m_20206_() * (kind == 4 ? 0.90D : 0.62D), 0.0D);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    6, 0.18D, 0.18D, 0.18D, 0.08D);
            var sound = switch (kind) {
                case 1 -> MainSounds.GOLPE2.get();
                case 2 -> MainSounds.GOLPE5.get();
                case 3 -> MainSounds.CRITICO1.get();
                default -> MainSounds.CRITICO2.get();
            };
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        });
    }

    private static void sendGrabPresentation(LivingEntity holder, LivingEntity victim, UUID session,
                                             GrabPresentationS2C.Event event, int value, float yaw) {
        // The holder is preferred as the broadcast source. The victim also receives the packet
        // directly only when it is not already the source.
        LivingEntity source = holder != null ? holder : victim;
        if (source == null) return;
        GrabPresentationS2C packet = new GrabPresentationS2C(
                holder == null ? -1 : holder.m_19879_(),
                victim == null ? -1 : victim.m_19879_(),
                session == null ? new UUID(0L, 0L) : session,
                event, value, yaw);
        NetworkHandler.sendToTrackingEntityAndSelf(packet, source);
        if (victim instanceof ServerPlayer player && victim != source) {
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static void playGrabSound(LivingEntity at, SoundEvent sound, float volume, float pitch) {
        if (at == null || !(at.m_9236_() instanceof ServerLevel level)) return;
        ChampionsInstanceService.runScoped(at,
                () -> level.m_6263_(null, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch));
    }

    /**
     * The charge is clamped to 0 to 30 ticks, and the speed uses charge/30 between the bounds 1.10
     * and 2.40. The lift is 0.18 + charge/150: 15 ticks gives 0.28 and 30 ticks gives 0.38.
     * Negative charge is treated as zero.
     */
    private static Vec3 grabThrowVelocity(LivingEntity holder, long chargeTicks) {
        final long charge = Math.max(0L, Math.min(30L, chargeTicks));
        double speed = Mth.m_14139_(charge / 30.0D, 1.10D, 2.40D);
        return holder.m_20154_().m_82541_().m_82490_(speed).m_82520_(0.0D, 0.18D + charge / 150.0D, 0.0D);
    }

    /**
     * The session and holder must be non-null. The toss state is stored before the packet is sent.
     */
    private static void startGrabToss(LivingEntity holder, LivingEntity victim,
                                      GrabSession session, Vec3 velocity, long now) {
        session.tossAt = now;
        session.tossVelocity = velocity;
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.TOSS, 0, holder.m_146908_());
    }

}
