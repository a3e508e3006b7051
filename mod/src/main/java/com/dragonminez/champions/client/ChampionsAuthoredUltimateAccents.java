/*
 * Draws additive glowing accents around the attacker during an active cinematic ultimate, once per
 * frame after particles are rendered. Beam families, wave-3 families and definitions rejected by
 * KiUltimates.ocultaAcentos are skipped. render first limits drawing to a per-family tick window
 * and picks a centre and radius, then fills one triangle batch. Wave-2 families get sparks and a
 * charge glow, other families get motes spread over a sphere, and every family gets burst rings at
 * fixed beat ticks. energyDot and energyStreak only append vertices, so everything is uploaded in
 * a single draw at the end.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.combat.ChampionsDragonFistRework;
import com.dragonminez.champions.combat.ChampionsDragonPath;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateDirection;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2Energy;
import com.dragonminez.champions.combat.ChampionsWave2Presentation;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsAuthoredUltimateAccents {
    private ChampionsAuthoredUltimateAccents() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Any failed gate returns before any render state is touched or any vertex is written.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !ChampionsCinematicClientState.isActive() ||
                ChampionsCinematicClientState.isBeamFamily() || ChampionsWave3UltimateChoreography.isWave3(ChampionsCinematicClientState.definition().family()) ||
                KiUltimates.ocultaAcentos(ChampionsCinematicClientState.definition())) { return; }
        Entity actor = ChampionsCinematicClientState.attackerEntity();
        if (actor == null) return;
        // Presentation ticks include the partial tick, so every time comparison below is
        // fractional and the motion stays smooth between game ticks.
        double time = ChampionsCinematicClientState.presentationTicks(event.getPartialTick());
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        boolean rush = definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH;
        boolean wave2 = ChampionsWave2UltimateChoreography.isWave2(definition.family());
        int impactTick = definition.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        int recoveryTick = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // Drawing happens only while accentStart <= time < recoveryTick: from tick 62 for Dragon
        // Rush, tick 28 for Spirit Bomb and tick 8 for the rest. For example, a generic family at
        // time 7.9 draws nothing, and nothing is drawn from the recovery tick onward.
        int accentStart = rush ? 62 :
                definition.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB ? 28 : 8;
        if (time < accentStart || time >= recoveryTick) return;

        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
        Vec3 axis = ChampionsCinematicClientState.sceneAxis();
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 center;
        double radius;
        if (rush) {
            // La carga visual arranca en la mano.
            Vec3 hand = ChampionsCinematicClientState.handSocket(actor, true, event.getPartialTick());
            // Until tick 85 the rush charge stays on the primary hand socket. After that, the
            // anchored helper blends the hand with a point on the dragon path and with the flight
            // fist, both placed relative to the scene anchor and axis.
            if (time < 85.0) {
                center = hand;
            } else {
                double distance = ChampionsDragonPath.distanceAt(time);
                Vec3 sourcePoint = ChampionsUltimateDefinition.relative(anchor, axis, ChampionsDragonPath.point(distance));
                Vec3 fist = ChampionsUltimateDefinition.relative(anchor, axis, ChampionsDragonFistRework.flightFist(time));
                center = ChampionsDragonFistRework.anchored(time, sourcePoint, hand, fist);
            }
            radius = 0.65;
        } else if (definition.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB) {
            // The sphere radius comes from the timeline's "sphere.radius" curve, so the dots are
            // placed around the growing bomb rather than at a fixed size.
            radius = definition.timeline().sample("sphere.radius", time, 0.12);
            Vec3 launchTarget = ChampionsUltimateDefinition.relative(anchor, axis, ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
            // Before tick 150 the bomb sits over the other hand (handSocket with false), raised by
            // radius + 0.2 so the sphere rests above it. It moves toward the release point
            // according to the progress between ticks 128 and 150, and after tick 150
            // spiritPosition takes over.
            if (time < 150.0) {
                Vec3 hand = ChampionsCinematicClientState.handSocket(actor, false, event.getPartialTick())
                        .m_82520_(0.0, radius + 0.2, 0.0);
                center = hand.m_165921_(launchTarget, ChampionsNextUltimateChoreography.progress(
                        time, 128.0, 150.0));
            } else {
                center = ChampionsNextUltimateChoreography.spiritPosition(time, launchTarget, anchor.m_82520_(0.0, 3.4, 0.0));
            }
        } else {
            // Big Bang reads its radius from the timeline curve, while every other family uses the
            // beam radius from its rush visuals. Both are centred on the primary hand.
            radius = definition.family() == ChampionsUltimateDefinition.Family.BIG_BANG
                    ? definition.timeline().sample("sphere.radius", time, 0.18)
                    : definition.rushVisuals().beamRadius();
            center = ChampionsCinematicClientState.handSocket(actor, true, event.getPartialTick());
        }

        String quality = com.dragonminez.common.config.ConfigManager.getUserConfig().getCinematicQuality();
        // Point budget by quality: "LOW" gives 16, "MEDIUM" gives 40, and any other value,
        // including null, gives 80.
        int points = "LOW".equals(quality) ? 16 : "MEDIUM".equals(quality) ? 40 : 80;
        long seed = ChampionsNextUltimateChoreography.seed(ChampionsCinematicClientState.sessionId());
        // The low 16 bits of the session seed give an offset in [0, 1], where 0xffff maps to
        // exactly 1.0. This phase-shifts the mote cycle and the ring angles per session, so
        // repeated casts do not look identical.
        double offset = (seed & 0xffffL) / 65535.0;
        // right and up form the billboard basis that energyDot and the ring code use, so the dots
        // and rings are built in that plane.
        org.joml.Vector3f right = new org.joml.Vector3f(1.0f, 0.0f, 0.0f).rotate(event.getCamera().m_253121_());
        org.joml.Vector3f up = new org.joml.Vector3f(0.0f, 1.0f, 0.0f).rotate(event.getCamera().m_253121_());
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        int core = rush ? 0xFFD080 : wave2 && definition.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 0xFFF0A0 : 0xDFFFFF;
        int border = rush ? 0xFF8A16 : wave2 && definition.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 0xFFF34C : 0x4FF7FF;
        int outline = rush ? 0xFF2A04 : wave2 && definition.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 0xEDB515 : 0x158CFF;
        // Dot and spark colour comes from the border colour only. For example, 0x4FF7FF gives red
        // 79/255 ≈ 0.31, green 247/255 ≈ 0.97 and blue 1.0.
        float red = ((border >> 16) & 255) / 255.0f;
        float green = ((border >> 8) & 255) / 255.0f;
        float blue = (border & 255) / 255.0f;

        try (ScopedRenderState ignored = new ScopedRenderState()) {
            // Depth test stays on but depth writes are off, and blending is SRC_ALPHA, ONE. Glows
            // therefore add brightness and never occlude one another, yet they are still hidden
            // behind solid geometry. Culling is disabled so triangles show whatever their winding.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Everything goes into one TRIANGLES batch, so each helper must append whole
            // triangles: energyDot writes 12 vertices, and energyStreak writes 6 or none.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

            // Wave-2 sparks are laid out in a local frame built from the centre toward the
            // family's beam target: direction along the beam, side as a horizontal perpendicular,
            // and vertical from the two. When the beam points nearly straight up or down, the
            // horizontal side collapses, so a fixed side is used instead.
            if (wave2) {
                Vec3 target = ChampionsUltimateDefinition.relative(anchor, axis,
                        ChampionsWave2UltimateChoreography.beamTarget(definition.family(), time));
                Vec3 direction = target.m_82546_(center).m_82541_();
                Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_).m_82541_();
                if (side.m_82556_() < 0.010) side = new Vec3(0.0, 0.0, 1.0);
                Vec3 vertical = side.m_82537_(direction).m_82541_();
                // The visible beam length is the full centre-to-target distance scaled by
                // beamProgress, so sparks flagged alongBeam stretch only as far as the beam has
                // reached.
                double beamLength = center.m_82554_(target) *
                        ChampionsWave2UltimateChoreography.beamProgress(definition.family(), time);
                // Wave-2 families sample half the point budget as sparks, for example 8 at LOW. In
                // each spark's coordinates, x runs along the beam (scaled by the beam length when
                // alongBeam is set, otherwise by 1), y runs along vertical and z along side.
                for (ChampionsWave2Energy.Spark spark : ChampionsWave2Energy.sample(definition, time, seed, points / 2)) {
                    double along = spark.alongBeam() ? beamLength : 1.0;
                    Vec3 head = center
                            .m_82549_(direction.m_82490_(spark.head().f_82479_ * along))
                            .m_82549_(vertical.m_82490_(spark.head().f_82480_))
                            .m_82549_(side.m_82490_(spark.head().f_82481_)).m_82546_(camera);
                    Vec3 tail = center
                            .m_82549_(direction.m_82490_(spark.tail().f_82479_ * along))
                            .m_82549_(vertical.m_82490_(spark.tail().f_82480_))
                            .m_82549_(side.m_82490_(spark.tail().f_82481_)).m_82546_(camera);
                    energyStreak(buffer, matrix, head, tail, (float) spark.width(), red, green, blue, (float) spark.alpha());
                    // Each spark is a streak plus a soft dot at its head, three times the streak
                    // width and at 60% of its alpha.
                    energyDot(buffer, matrix, head, right, up, (float) spark.width() * 3.0f,
                            red, green, blue, (float) spark.alpha() * 0.60f);
                }
                double charge = ChampionsWave2Energy.charge(definition.family(), time);
                // The charge glow is drawn only when the charge is above 0.001. It is 1.9 times
                // the energy radius, with alpha charge × 0.14 so it stays faint.
                if (charge > 0.001) {
                    energyDot(buffer, matrix, center.m_82546_(camera), right, up,
                            (float) (ChampionsWave2Energy.radius(definition, time) * 1.90), red, green, blue, (float) charge * 0.14f);
                }
            }

            // The loop count is zero for wave-2 families, so only the other families draw sphere
            // motes.
            for (int i = 0; i < (wave2 ? 0 : points); i++) {
                // travel is the fractional part of progress and cycles from 0 to 1 every 18 ticks
                // for rush and every 32 otherwise. Adding i times the golden-ratio fraction
                // staggers the motes. For example, at time 32 with i = 0 and offset 0, progress is
                // 1.0 and travel is 0.
                double progress = time / (rush ? 18.0 : 32.0) + i * 0.61803398875 + offset;
                double travel = progress - Math.floor(progress);
                // vertical runs from 1 − 1/points down to −1 + 1/points. Combined with the orbit
                // angle and the sqrt(1 − v²) factor, each direction has unit length and the
                // directions spread over the whole sphere.
                double vertical = 1.0 - 2.0 * (i + 0.5) / points;
                double orbit = i * 2.39996323 + offset * 6.28;
                Vec3 direction = new Vec3(Math.sqrt(1.0 - vertical * vertical) * Math.cos(orbit), vertical,
                        Math.sqrt(1.0 - vertical * vertical) * Math.sin(orbit));
                // Rush motes stream outward from radius to radius + 1.6 and are pulled back along
                // the scene axis by up to 1.5, so they trail behind. Other motes start 3 beyond
                // the radius and converge onto it as travel reaches 1.
                Vec3 point = center.m_82549_(direction.m_82490_(radius + (rush ? travel * 1.6 : (1.0 - travel) * 3.0)));
                if (rush) point = point.m_82546_(axis.m_82490_(travel * 1.5));
                // sin(π·travel) is zero at both ends of a cycle and peaks at 0.7 when travel is
                // 0.5, so motes never pop in or out. The factor with the impact-to-recovery
                // progress dims them after the climax.
                float alpha = (float) (Math.sin(Math.PI * travel) * 0.70 * (1.0 -
                        ChampionsNextUltimateChoreography.progress(time, impactTick, recoveryTick)));
                // Mote size cycles through 0.025, 0.034 and 0.043 according to i % 3.
                energyDot(buffer, matrix, point.m_82546_(camera), right, up, 0.025f + (i % 3) * 0.009f, red, green, blue, alpha);
            }

            // Beat ticks per family: Dragon Rush uses 66, 74 and impact; Spirit Bomb uses 234, 254
            // and impact; Big Bang uses its wave-2 release tick and impact. Every other family
            // uses four contact ticks, the timeline release and impact.
            int[] beats = rush ? new int[]{66, 74, impactTick}
                    : definition.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB
                    ? new int[]{234, 254, impactTick}
                    : definition.family() == ChampionsUltimateDefinition.Family.BIG_BANG
                    ? new int[]{ChampionsWave2Presentation.release(definition.family()), impactTick}
                    : new int[]{ChampionsWave2UltimateChoreography.contactTick(definition.family(), 0),
                            ChampionsWave2UltimateChoreography.contactTick(definition.family(), 1),
                            ChampionsWave2UltimateChoreography.contactTick(definition.family(), 2),
                            ChampionsWave2UltimateChoreography.contactTick(definition.family(), 3),
                            definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE), impactTick};
            for (int tick : beats) {
                double age = time - tick;
                // Each beat shows a ring for 12 ticks after its tick, ages 0 through 12 inclusive.
                // Beats later than the current time, or more than 12 ticks in the past, are
                // skipped.
                if (age < 0.0 || age > 12.0) continue;
                // Only the ring for the impact tick moves to the family's impact point in the
                // scene. The wave-2 and generic impact tables are kept apart, and every other beat
                // rings at the current centre.
                Vec3 ringCenter = tick == impactTick
                        ? ChampionsUltimateDefinition.relative(anchor, axis, wave2
                        ? ChampionsWave2UltimateChoreography.impact(definition.family())
                        : ChampionsUltimateDirection.impact(definition.family()))
                        : center;
                ringCenter = ringCenter.m_82546_(camera);
                // For wave-2 families, beats before the charge starts are contact hits, so their
                // rings move to the victim's position raised 1.05.
                if (wave2 && tick < ChampionsWave2Presentation.chargeStart(definition.family())) {
                    ringCenter = ChampionsUltimateDefinition.relative(anchor, axis,
                            ChampionsWave2UltimateChoreography.victimPosition(definition.family(), time)
                                    .m_82520_(0.0, 1.05, 0.0))
                            .m_82546_(camera);
                }
                // fade = (1 − age/12)², so at age 6 it is 0.25, and at age 12 it is 0.
                float fade = (float) Math.pow(1.0 - age / 12.0, 2.0);
                // Impact rings grow faster. At age 10, an impact ring reaches 0.20 + 10 × 0.38 =
                // 4.0, while any other ring reaches 1.4.
                float expansion = (float) (0.20 + age * (tick == impactTick ? 0.38 : 0.12));
                int segments = 16;
                for (int i = 0; i < segments; i++) {
                    // Sixteen dots are spaced π/8 apart in the right/up plane and rotated by the
                    // session offset. The jitter from sin(i·7.3) scales each dot's distance by a
                    // factor between 0.95 and 1.35, which roughens the ring.
                    double angle = (i * Math.PI / (segments / 2.0)) + offset;
                    double jitter = 1.15 + 0.20 * Math.sin(i * 7.3);
                    double length = expansion * jitter;
                    Vec3 direction = new Vec3(
                            right.x * Math.cos(angle) + up.x * Math.sin(angle),
                            right.y * Math.cos(angle) + up.y * Math.sin(angle),
                            right.z * Math.cos(angle) + up.z * Math.sin(angle));
                    Vec3 point = ringCenter.m_82549_(direction.m_82490_(length));
                    energyDot(buffer, matrix, point, right, up, 0.080f * fade, red, green, blue, fade);
                }
                // The central flash uses the core colour instead of the border colour and grows as
                // 0.28 + 0.1·age at 80% of the ring's fade.
                energyDot(buffer, matrix, ringCenter, right, up, (float) (0.28 + age * 0.10),
                        ((core >> 16) & 255) / 255.0f, ((core >> 8) & 255) / 255.0f, (core & 255) / 255.0f, fade * 0.80f);
            }
            // The single upload happens inside the state scope, after all geometry is appended, so
            // it draws with the blend and depth settings made above.
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * Builds a quad from tail to head, widened by a vector perpendicular to both the segment and
     * its midpoint position vector. Tail corners have alpha 0 and head corners carry the full
     * alpha, so the streak fades toward the tail. When that side vector is nearly zero, nothing is
     * appended, so the batch keeps whole triangles.
     */
    private static void energyStreak(BufferBuilder buffer, Matrix4f matrix, Vec3 head, Vec3 tail,
                                     float width, float red, float green, float blue, float alpha) {
        Vec3 toCamera = head.m_82546_(tail);
        Vec3 side = toCamera.m_82537_(head.m_82549_(tail).m_82490_(0.5)).m_82541_().m_82490_(width);
        if (side.m_82556_() < 1.0E-12) return;
        Vec3[] corners = {tail.m_82546_(side), tail.m_82549_(side), head.m_82549_(side), head.m_82546_(side)};
        // The corners are split into two triangles, 0-1-2 and 0-2-3.
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int i : order) {
            Vec3 point = corners[i];
            buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(red, green, blue, i < 2 ? 0.0f : alpha).m_5752_();
        }
    }

    /**
     * Appends four triangle wedges around the centre, with rim points at quarter turns in the
     * right/up plane. The result is a diamond-shaped billboard. The centre vertex carries the
     * alpha and the rim vertices have 0, so the dot fades softly toward its edge.
     */
    private static void energyDot(BufferBuilder buffer, Matrix4f matrix, Vec3 center, org.joml.Vector3f right,
                                  org.joml.Vector3f up, float radius, float red, float green, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0, b = (i + 1) * Math.PI / 2.0;
            buffer.m_252986_(matrix, (float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_)
                    .m_85950_(red, green, blue, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) center.f_82479_ + radius * (right.x * (float) Math.cos(a) + up.x * (float) Math.sin(a)),
                    (float) center.f_82480_ + radius * (right.y * (float) Math.cos(a) + up.y * (float) Math.sin(a)),
                    (float) center.f_82481_ + radius * (right.z * (float) Math.cos(a) + up.z * (float) Math.sin(a)))
                    .m_85950_(red, green, blue, 0.0f).m_5752_();
            buffer.m_252986_(matrix, (float) center.f_82479_ + radius * (right.x * (float) Math.cos(b) + up.x * (float) Math.sin(b)),
                    (float) center.f_82480_ + radius * (right.y * (float) Math.cos(b) + up.y * (float) Math.sin(b)),
                    (float) center.f_82481_ + radius * (right.z * (float) Math.cos(b) + up.z * (float) Math.sin(b)))
                    .m_85950_(red, green, blue, 0.0f).m_5752_();
        }
    }
}
