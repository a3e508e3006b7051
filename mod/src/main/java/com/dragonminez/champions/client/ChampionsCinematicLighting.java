/*
 * Tints and brightens entity vertices that sit near cinematic energy. wrap decides for each
 * rendered actor whether to light it. A non-null KiLuzAtores.envolver result takes precedence.
 * Beam families light only the attacker, from a muzzle point plus a growing beam segment, and the
 * other families go through wrapAuthored, which computes a single moving light point. Both paths
 * move world positions into the current pose space and return a MultiBufferSource that wraps
 * buffers of one vertex format in LitVertex. LitVertex holds each vertex's attributes and, when
 * the vertex ends, weights it with localDirectionalWeight before forwarding it to the real
 * consumer.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiLuzAtores;
import com.dragonminez.champions.combat.ChampionsBeamPresentation;
import com.dragonminez.champions.combat.ChampionsCinematicBeamGeometry;
import com.dragonminez.champions.combat.ChampionsDragonPath;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Dynamic light for cinematic energy: wraps the vertex consumers of posed
 * entities so that surfaces near a beam or burst are lit directly.
 */
public final class ChampionsCinematicLighting {
    private ChampionsCinematicLighting() {}

    /**
     * Returns either the given source unchanged or a wrapper around it. partial is the frame's
     * partial tick, and it drives every interpolated position and the presentation time.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, PoseStack pose, final Entity actor, final float partial) {
        MultiBufferSource kiSource = KiLuzAtores.envolver(source, pose, actor, partial);
        if (kiSource != null) {
            return kiSource;
        }
        // For beam families only the actor holding the attacker pose is lit. For the other
        // families any actor the cinematic poses is lit, and everyone else renders from the plain
        // source.
        if (!ChampionsCinematicClientState.ownsAttackerPose(actor) && (ChampionsCinematicClientState.isBeamFamily() || !ChampionsCinematicClientState.ownsPose(actor))) {
            return source;
        }
        double now = ChampionsCinematicClientState.presentationTicks(partial);
        final ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        if (!ChampionsCinematicClientState.isBeamFamily()) {
            return wrapAuthored(source, pose, actor, partial, now, definition);
        }
        final Vector4f light;
        final float power;
        final float keyPower; final double beamPeakBoost; final double authoredSegmentLength; final boolean emitting;
        // Nothing is lit before the CHARGE mark of the timeline, and no light exists without an
        // attacker entity to anchor it.
        if (now < definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE)) {
            return source;
        }
        Entity attacker = ChampionsCinematicClientState.attackerEntity();
        if (attacker == null) {
            return source;
        }
        // Once now reaches RELEASE the hand socket is asked for its release placement, so the
        // muzzle follows the firing pose.
        Vec3 handWorld = ChampionsCinematicClientState.handSocket(attacker,
                now >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), partial);
        // Subtracting the actor's position at the partial tick and then applying the pose's
        // current matrix puts the light in the same space as the vertex positions this consumer
        // receives, which LitVertex compares directly.
        Vec3 handLocal = handWorld.m_82546_(actor.m_20318_(partial));
        Vector4f localHand = pose.m_85850_().m_252922_().transform(new Vector4f(
                (float) handLocal.f_82479_,
                (float) handLocal.f_82480_,
                (float) handLocal.f_82481_,
                1.0F));
        light = localHand;
        Vec3 renderedOrigin = handWorld;
        Vec3 renderedEnd = ChampionsCinematicClientState.beamEndpoint(renderedOrigin, partial);
        Vec3 renderedDirection = renderedEnd.m_82546_(renderedOrigin);
        // Before RELEASE the length is zero, so the segment collapses onto the muzzle. After it,
        // the lit part is the shorter of the rendered beam and the expansion length derived from
        // the beam radius at now and the attacker's body scale; the 0.001 floor keeps a zero
        // length from being passed as the available length.
        emitting = now >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        authoredSegmentLength = !emitting ? 0.0 : Math.min(renderedDirection.m_82553_(),
                ChampionsCinematicBeamGeometry.expansionLength(definition.beamRadius(now),
                        ChampionsCinematicBeamGeometry.bodyScale(attacker.m_20206_()), Math.max(0.001, renderedDirection.m_82553_())));
        // A direction shorter than 0.001 (squared below 1e-6) is not normalized, and the segment
        // end then stays at the origin.
        Vec3 renderedSegmentEnd = renderedDirection.m_82556_() < 0.000001
                ? renderedOrigin : renderedOrigin.m_82549_(renderedDirection.m_82541_().m_82490_(authoredSegmentLength));
        Vec3 segmentLocal = renderedSegmentEnd.m_82546_(actor.m_20318_(partial));
        Vector4f localSegmentEnd = pose.m_85850_().m_252922_().transform(new Vector4f(
                (float) segmentLocal.f_82479_,
                (float) segmentLocal.f_82480_,
                (float) segmentLocal.f_82481_,
                1.0F));
        // Fill power is the timeline's light.intensity clamped to 0..1, then dimmed by up to 95
        // percent as the beam collapses. For example, intensity 0.8 with collapse 0.5 gives 0.8 ×
        // (1 − 0.475) = 0.42.
        power = (float) (Math.min(1.0, Math.max(0.0, definition.timeline().sample("light.intensity", now, 0.0)))
                * (1.0 - 0.95 * ChampionsBeamPresentation.collapse(definition, now)));
        beamPeakBoost = ChampionsCinematicClientState.auraBoost(attacker, partial);
        // Key power scales the fill by the energy envelope at distance 0, the muzzle, and feeds
        // the muzzle term. The fill power goes to the segment term, where LitVertex samples the
        // envelope at each vertex's own distance along the beam.
        keyPower = power * (float) ChampionsBeamPresentation.energyLightEnvelope(definition, now, 0.0, beamPeakBoost);
        // Only buffers in this vertex format are wrapped, because LitVertex re-emits color,
        // texture, overlay, lightmap and normal for each vertex. Every other render type gets its
        // plain buffer.
        return type -> type.m_110508_() == DefaultVertexFormat.f_85812_
                ? new LitVertex(source.m_6299_(type), light, localSegmentEnd, keyPower, power, definition, now, beamPeakBoost, authoredSegmentLength, emitting)
                : source.m_6299_(type);
    }

    /** Dynamic light for the non-beam ultimate families. */
    private static MultiBufferSource wrapAuthored(
            MultiBufferSource source, PoseStack pose, Entity actor, float partial,
            double now, ChampionsUltimateDefinition definition) {
        boolean dragon = definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH;
        boolean authoredWave2 = ChampionsWave2UltimateChoreography.isWave2(definition.family());
        // Wave 2 families read light.intensity from the authored timeline, and the rest ask the
        // next-ultimate choreography for their power. A non-positive value means no light this
        // frame.
        double power = authoredWave2
                ? definition.timeline().sample("light.intensity", now, 0.0)
                : ChampionsNextUltimateChoreography.lightPower(definition.family(), now);
        if (power <= 0.0) {
            return source;
        }
        Entity attacker = ChampionsCinematicClientState.attackerEntity();
        if (attacker == null) {
            return source;
        }
        // The light starts at the attacker's hand socket in its non-release placement, and the
        // family branches below may move or replace it.
        Vec3 world = ChampionsCinematicClientState.handSocket(attacker, false, partial);
        if (dragon) {
            // Dragon rush blends from the hand to the dragon path's head section as progress runs
            // over ticks 85 to 90.
            Vec3 headWorld = ChampionsUltimateDefinition.relative(ChampionsCinematicClientState.sceneAnchor(),
                    ChampionsCinematicClientState.sceneAxis(), ChampionsDragonPath.section(now, "head", 1.0));
            world = world.m_165921_(headWorld, ChampionsNextUltimateChoreography.progress(now, 85.0, 90.0));
        }
        boolean authoredWave3 = ChampionsWave3UltimateChoreography.isWave3(definition.family());
        // Wave 3 families take their position entirely from ChampionsWave3Effects, which replaces
        // any position computed above.
        if (authoredWave3) {
            world = ChampionsWave3Effects.lightSource(attacker, definition, now, partial);
        } else if (authoredWave2) {
            Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
            world = ChampionsCinematicClientState.handSocket(attacker, true, partial);
            // The attacker keeps the light at its release hand. Every other posed actor sees it
            // blended toward the family's beam target, by projectile progress for BIG_BANG and by
            // beam progress otherwise.
            if (!ChampionsCinematicClientState.ownsAttackerPose(actor)) {
                Vec3 target = ChampionsUltimateDefinition.relative(anchor,
                        ChampionsCinematicClientState.sceneAxis(), ChampionsWave2UltimateChoreography.beamTarget(definition.family(), now));
                world = world.m_165921_(target, definition.family()
                        == ChampionsUltimateDefinition.Family.BIG_BANG
                        ? ChampionsWave2UltimateChoreography.projectileProgress(now)
                        : ChampionsWave2UltimateChoreography.beamProgress(definition.family(), now));
            }
        } else if (!dragon) {
            Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
            Vec3 launch = ChampionsUltimateDefinition.relative(anchor,
                    ChampionsCinematicClientState.sceneAxis(), ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
            // Before tick 150 the light sits above the hand and moves to the
            // release point; afterwards it follows the flying sphere.
            world = now < 150.0
                    ? world.m_82520_(0.0, definition.timeline().sample("sphere.radius", now, 0.12) + 0.2, 0.0)
                            .m_165921_(launch, ChampionsNextUltimateChoreography.progress(now, 128.0, 150.0))
                    : ChampionsNextUltimateChoreography.spiritPosition(now, launch,
                            anchor.m_82520_(0.0, 3.4, 0.0));
        }
        // This is the same transform into pose space as the beam path, so the single point can be
        // compared with vertex positions.
        Vec3 localVec = world.m_82546_(actor.m_20318_(partial));
        Vector4f local = pose.m_85850_().m_252922_().transform(new Vector4f(
                (float) localVec.f_82479_, (float) localVec.f_82480_, (float) localVec.f_82481_, 1.0F));
        return type -> {
            VertexConsumer buffer = source.m_6299_(type);
            if (type.m_110508_() != DefaultVertexFormat.f_85812_) {
                return buffer;
            }
            // The same point is passed as both light and segment end, with zero fill power and
            // firing false. That leaves the segment term at zero, so only the muzzle term, at the
            // family's power, lights the vertex.
            LitVertex vertex = new LitVertex(buffer, local, local, (float) power,
                    0.0F, definition, now, 0.0, 0.0, false);
            // Warm families keep red and strip blue and some green in LitVertex, instead of the
            // default tint that keeps blue.
            vertex.warm = dragon || definition.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                    || definition.family() == ChampionsUltimateDefinition.Family.SUPERNOVA
                    || definition.family() == ChampionsUltimateDefinition.Family.HELLZONE_GRENADE;
            // Falloff radius depends on the family: dragon rush uses 1.3 until tick 74 and 3.0
            // after it, wave 2 uses 2.6, wave 3 uses 3.0 and the rest use 3.2. Beam wrappers keep
            // the 0.58 default.
            vertex.radius = dragon ? now < 74.0 ? 1.3 : 3.0 : authoredWave2 ? 2.6 : authoredWave3 ? 3.0 : 3.2;
            return vertex;
        };
    }

    /** A directional response: surfaces facing the light are brightened and tinted. */
    private static final class LitVertex implements VertexConsumer {
        private final VertexConsumer target; private final Vector4f light; private final Vector4f segmentEnd; private final float power; private final float fillPower;
        private final ChampionsUltimateDefinition definition; private final double time, boost, segmentLength; private final boolean firing;
        /**
         * These are the attributes of the vertex being built. Color defaults to opaque white,
         * ou/ov hold the overlay pair and lu/lv the lightmap pair. Nothing reaches target until
         * m_5752_ ends the vertex, so each setter only overwrites these fields.
         */
        private double x, y, z; private float u, v, nx, ny, nz; private int r = 255, g = 255, b = 255, a = 255; private int ou, ov, lu, lv;
        /**
         * While defaults is set by m_7404_, the default color replaces the per-vertex color when
         * the vertex is emitted. radius is the muzzle falloff radius, and only wrapAuthored
         * changes it.
         */
        private boolean defaults; private boolean warm; private double radius = 0.58; private int dr, dg, db, da;

        LitVertex(VertexConsumer target, Vector4f light, Vector4f segmentEnd, float power, float fillPower,
                  ChampionsUltimateDefinition definition, double time, double boost,
                  double segmentLength, boolean firing) {
            this.target = target; this.light = light; this.segmentEnd = segmentEnd; this.power = power;
            this.fillPower = fillPower; this.definition = definition; this.time = time; this.boost = boost;
            this.segmentLength = segmentLength; this.firing = firing;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.a = a; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { ou = u; ov = v; return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { lu = u; lv = v; return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }
        @Override public void m_7404_(int r, int g, int b, int a) { defaults = true; dr = r; dg = g; db = b; da = a; }
        @Override public void m_141991_() { defaults = false; }
        @Override public void m_5752_() {
            // Light comes from the muzzle and from the nearest point on the
            // beam segment between the muzzle and the segment end.
            double abx = segmentEnd.x - light.x, aby = segmentEnd.y - light.y, abz = segmentEnd.z - light.z;
            double ab2 = abx * abx + aby * aby + abz * abz;
            // emitterT projects the vertex onto the muzzle-to-end segment and clamps it to 0..1,
            // with 0 for a degenerate segment. For example, muzzle (0,0,0), end (4,0,0) and vertex
            // (2,1,0) give t = 8/16 = 0.5 and emitter point (2,0,0).
            double emitterT = ab2 < 1.0E-8 ? 0.0
                    : Math.max(0.0, Math.min(1.0, (((x - light.x) * abx + (y - light.y) * aby + (z - light.z) * abz) / ab2)));
            double emitterX = light.x + abx * emitterT, emitterY = light.y + aby * emitterT, emitterZ = light.z + abz * emitterT;
            double mx = light.x - x, my = light.y - y, mz = light.z - z;
            double sx = emitterX - x, sy = emitterY - y, sz = emitterZ - z;
            double sd = Math.sqrt(sx * sx + sy * sy + sz * sz);
            double nd = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Each facing term is the cosine between the normal and the direction to its light
            // point. It is cut to 0 for surfaces facing away and set to 0 when either length is
            // near zero. In the example above, a normal (0,-1,0) points straight at the emitter,
            // so toSegment is 1.
            double toSegment = sd * nd < 1.0E-6 ? 0.0 : Math.max(0.0, (nx * sx + ny * sy + nz * sz) / (sd * nd));
            double m2 = mx * mx + my * my + mz * mz; double s2 = sx * sx + sy * sy + sz * sz;
            double mm = Math.sqrt(m2); double toMuzzle = mm * nd < 1.0E-6 ? 0.0 : Math.max(0.0, (nx * mx + ny * my + nz * mz) / (mm * nd));
            double muzzleStrength = Math.max(0.0, Math.min(1.0, power));
            // The segment term exists only while firing. Its strength uses the envelope at this
            // vertex's distance along the beam (segmentLength × t), so brightness can change along
            // the beam.
            double segmentStrength = firing
                    ? Math.min(1.0, Math.max(0.0, fillPower * ChampionsBeamPresentation.energyLightEnvelope(
                            definition, time, segmentLength * emitterT, boost)))
                    : 0.0;
            // The muzzle uses the wrapper's radius at up to 0.82 strength, and the segment uses a
            // fixed 0.92 radius at up to 0.36. With s2 = 1 and full facing, the segment adds 0.36
            // × strength × exp(−1/0.8464) ≈ 0.11 × strength. The sum is then capped at 0.82.
            double amount = ChampionsCinematicLighting.localDirectionalWeight(m2, toMuzzle, radius, 0.82 * muzzleStrength)
                    + ChampionsCinematicLighting.localDirectionalWeight(s2, toSegment, 0.92, 0.36 * segmentStrength);
            amount = Math.min(0.82, amount);
            int sourceR = defaults ? dr : r, sourceG = defaults ? dg : g, sourceB = defaults ? db : b, sourceA = defaults ? da : a;
            // Cool light darkens red by up to 42 percent and green by 6 percent and keeps blue.
            // Warm light keeps red and darkens green by 18 and blue by 65 percent. At amount 0.5,
            // a cool white vertex becomes (201, 247, 255).
            int outR = warm ? sourceR : (int) (sourceR * (1.0 - 0.42 * amount));
            int outG = (int) (sourceG * (1.0 - (warm ? 0.18 : 0.06) * amount));
            int outB = warm ? (int) (sourceB * (1.0 - 0.65 * amount)) : sourceB;
            // The first lightmap coordinate is raised to at least 240 × amount, which is 196 at
            // the 0.82 cap, and is never lowered. The second coordinate and the alpha are
            // forwarded as received.
            target.m_5483_(x, y, z).m_6122_(outR, outG, outB, sourceA).m_7421_(u, v).m_7122_(ou, ov)
                    .m_7120_(Math.max(lu, (int) (240.0 * amount)), lv).m_5601_(nx, ny, nz).m_5752_();
        }
        /**
         * The bulk vertex call routes each attribute through the setters above, so whole-vertex
         * submissions are lit the same way.
         */
        @Override public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            m_5483_(x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(overlay).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
        }
    }

    /**
     * Returns strength × facing² × exp(−d²/r²), with facing, strength and the result clamped to
     * 0..1. Non-finite input, negative distance, or a non-positive radius or strength gives 0.
     * Squaring the facing narrows light to surfaces turned toward it; d² = 1, r = 1, facing 1 and
     * strength 0.82 give 0.82 × 0.368 ≈ 0.30.
     */
    static double localDirectionalWeight(double distanceSqr, double facing, double falloffRadius, double strength) {
        if (!Double.isFinite(distanceSqr) || !Double.isFinite(facing) || !Double.isFinite(falloffRadius)
                || !Double.isFinite(strength) || distanceSqr < 0.0 || falloffRadius <= 0.0 || strength <= 0.0) {
            return 0.0;
        }
        double normalizedFacing = Math.max(0.0, Math.min(1.0, facing));
        double normalizedStrength = Math.max(0.0, Math.min(1.0, strength));
        double distanceFalloff = Math.exp(-distanceSqr / (falloffRadius * falloffRadius));
        return Math.max(0.0, Math.min(1.0, normalizedStrength * normalizedFacing * normalizedFacing * distanceFalloff));
    }
}
