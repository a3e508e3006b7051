/*
 * Draws the client-side light and effects for champion ultimates: it brightens the attacker's
 * light level, records impact blasts, and at the AFTER_PARTICLES render stage draws them in world
 * space relative to the camera. Each frame first draws alpha-blended smoke puffs from the stored
 * blasts, sorted back to front, then a second, additive batch with the hand charge light, the
 * blast cores, streaks, sparks, shock rings and glow discs on the ground under the hand. BLASTS,
 * GROUND, the ground-scan timestamp and origin all belong to `level`, and a change of client world
 * wipes them through clear(). impact() is the only method that adds blasts, and render() drops
 * each one once it is 36 ticks old.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCinematicVfx;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Hand charge light, dark smoke body, blast and ground glow pass. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCinematicRadiance {
    /**
     * `born` is the level game time when the blast was recorded. `axis` is the unit direction from
     * attacker to impact. `scale` is the hit height divided by 1.8, clamped to 0.8..2.0.
     */
    private record Blast(Vec3 center, Vec3 axis, double born, float scale) {}
    /**
     * Built anew each frame so the puffs can be sorted by distance before drawing.
     */
    private record Puff(Vec3 center, float radius, float alpha) {}

    /**
     * Oldest first and never more than four long, because impact() evicts from the front before
     * adding.
     */
    private static final ArrayDeque<Blast> BLASTS = new ArrayDeque<>();
    /**
     * Ground hit points under the charging hand, reused between rescans so ray casts do not run
     * every frame.
     */
    private static final List<Vec3> GROUND = new ArrayList<>();
    /**
     * Built once: 6 latitude by 10 longitude cells, two triangles each, gives 360 unit-length
     * vertices. These serve both as position offsets and as normals for shading.
     */
    private static final float[][] SPHERE = sphereMesh();
    private static ClientLevel level;
    /**
     * The MIN_VALUE sentinel forces a ground scan the first time chargeLight reaches it after
     * clear().
     */
    private static long groundAt = Long.MIN_VALUE;
    private static Vec3 groundOrigin = Vec3.f_82478_;

    private ChampionsCinematicRadiance() {}

    /**
     * Returns packed light for an entity. It changes only the attacker whose pose the cinematic
     * owns, and only from the CHARGE mark on. Example: if chargeProgress gives 0.5 and beamOpacity
     * gives 1, amount is 0.75 and block light becomes round(11.25) = 11. An entity already at 13
     * keeps 13, and sky light passes through unchanged.
     */
    public static int characterLight(Entity actor, int original, float partial) {
        if (!ChampionsCinematicClientState.ownsAttackerPose(actor)) return original;
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        double time = ChampionsCinematicClientState.presentationTicks(partial);
        if (time < definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE)) return original;
        double amount = (0.5
                + 0.5 * definition.chargeProgress(time))
                * ChampionsCinematicVfx.beamOpacity(definition, time);
        // Only raises block light; never drops below the entity's own level.
        int block = Math.max(LightTexture.m_109883_(original), (int) Math.round(15.0 * amount));
        return LightTexture.m_109885_(block, LightTexture.m_109894_(original));
    }

    /**
     * Setting `level` to null makes the next impact or render adopt whatever world is current.
     */
    public static void clear() {
        BLASTS.clear();
        GROUND.clear();
        level = null;
        groundAt = Long.MIN_VALUE;
    }

    /**
     * Records a blast at `center` facing away from `attacker`. Scale examples: height 1.8 gives
     * 1.0, height 4.0 gives 2.22, clamped to 2.0, and height 1.0 gives 0.56, raised to 0.8.
     */
    public static void impact(Vec3 center, Vec3 attacker, float height) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        // Blasts from a previous world would have meaningless timestamps, so state is reset first.
        if (world != level) clear();
        level = world;
        while (BLASTS.size() >= 4) BLASTS.removeFirst();
        Vec3 axis = center.m_82546_(attacker);
        // When attacker and center nearly coincide there is no direction, so +X is used to keep
        // normalize well defined.
        if (axis.m_82556_() < 0.001) axis = new Vec3(1, 0, 0);
        BLASTS.addLast(new Blast(center, axis.m_82541_(), world.m_46467_(),
                Math.max(0.8F, Math.min(2.0F, height / 1.8F))));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { clear(); return; }
        if (level != mc.f_91073_) { clear(); level = mc.f_91073_; }
        double now = level.m_46467_() + event.getPartialTick();
        // Drops blasts 36 or more ticks old, and any whose birth time lies ahead of now, as after
        // a world time reset.
        BLASTS.removeIf(b -> now < b.born || now - b.born >= 36.0);
        if (!ChampionsCinematicClientState.isActive() && BLASTS.isEmpty()) return;

        Vec3 camera = event.getCamera().m_90583_();
        String quality = ConfigManager.getUserConfig().getCinematicQuality();
        // Number of smoke puffs and charge streaks per effect. The config quality picks 8, 5 or 3,
        // and any other string falls to 3.
        int detail = "HIGH".equals(quality) ? 8 : "MEDIUM".equals(quality) ? 5 : 3;
        // The particle setting can only lower this: MINIMAL caps it at 3 and DECREASED at 5.
        detail = switch (mc.f_91066_.m_231929_().m_231551_()) {
            case MINIMAL -> Math.min(detail, 3);
            case DECREASED -> Math.min(detail, 5); default -> detail; };
        // Pushed here and popped in the finally block, so an exception while drawing cannot leave
        // the pose stack unbalanced.
        PoseStack pose = event.getPoseStack(); pose.m_85836_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            // Depth testing stays on so terrain hides effects behind it. Depth writes are off so
            // overlapping translucent triangles do not cut each other out, and culling is off
            // because the triangles' winding is not kept consistent.
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull(); RenderSystem.enableBlend();
            RenderSystem.setShader(GameRenderer::m_172811_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            var out = Tesselator.m_85913_().m_85915_();
            // Smoke is alpha-blended; the glow pass after it is additive.
            RenderSystem.defaultBlendFunc();

            // Smoke puffs are drawn back to front so nearer ones cover farther ones.
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            ArrayList<Puff> puffs = new ArrayList<>();
            for (Blast blast : BLASTS) {
                // Blasts more than 80 blocks from the camera are skipped; comparing squared
                // distances avoids a square root.
                if (camera.m_82557_(blast.center) > 80.0 * 80.0) continue;
                double age = now - blast.born;
                double radius = ChampionsCinematicVfx.blastRadius(age) * blast.scale;
                float alpha = (float) (ChampionsCinematicVfx.blastOpacity(age) * ChampionsCinematicVfx.unit(age / 3.0));
                // Puffs sit on a ring 0.65 radius wide, with height .25 + .3·sin(3·turn) times the
                // radius. With detail 3 the turns are 0, 2π/3 and 4π/3, so sin(3·turn) is 0 and
                // all three sit at .25 radius. Puffs drift along the axis by .045 and upward by
                // .025 per tick of age. Their radius cycles through .34, .375 and .41 of the blast
                // radius, and their alpha is 40% of the blast's.
                for (int step = 0; step < detail; step++) {
                    double turn = step * Math.PI * 2 / detail;
                    Vec3 offset = new Vec3(Math.cos(turn) * .65,
                            .25 + Math.sin(turn * 3) * .3, Math.sin(turn) * .65).m_82490_(radius)
                            .m_82549_(blast.axis.m_82490_(age * .045));
                    puffs.add(new Puff(blast.center.m_82549_(offset).m_82520_(0, age * .025, 0),
                            (float) (radius * (.34 + (step % 3) * .035)), alpha * .4F));
                }
            }
            // Sorted farthest first by squared distance, so later, nearer puffs blend over earlier
            // ones.
            puffs.sort(Comparator.<Puff>comparingDouble(p -> p.center.m_82557_(camera)).reversed());
            for (Puff puff : puffs) sphere(out, matrix, puff.center.m_82546_(camera), puff.radius, .09F, .15F, .24F, puff.alpha);
            // The smoke batch must be drawn before the blend function changes, because blending is
            // applied at draw time.
            BufferUploader.m_231202_(out.m_231175_());
            // SRC_ALPHA, ONE: additive glow
            RenderSystem.blendFunc(770, 1);
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

            // Charge light shares the additive batch with the blast glow.
            chargeLight(out, matrix, camera, detail, event.getPartialTick());
            for (Blast blast : BLASTS) {
                if (camera.m_82557_(blast.center) > 80.0 * 80.0) continue;
                double age = now - blast.born;
                float radius = (float) ChampionsCinematicVfx.blastRadius(age) * blast.scale;
                float alpha = (float) ChampionsCinematicVfx.blastOpacity(age);
                Vec3 local = blast.center.m_82546_(camera);
                // Core alpha holds at .88 for the first 4 ticks, then decays as exp(-.12·(age-4));
                // at age 10 it is about .88·e^-0.72 ≈ .43.
                float core = (float) (Math.exp(-Math.max(0, age - 4) * .12) * .88);
                sphere(out, matrix, local, radius * .58F, .65F, .9F, 1F, core);
                // Uses detail·2 rays. Stepping the angle by 2.399963 rad, about 137.5°, keeps
                // directions from repeating. Each streak runs from .45 radius out to 1.3, 1.55 or
                // 1.8 radius, depending on step % 3. Each spark moves outward by .5 +
                // .17·scale·age and falls by .002·age².
                for (int step = 0; step < detail * 2; step++) {
                    double turn = step * 2.399963; Vec3 dir = new Vec3(Math.cos(turn), .5 * Math.sin(step * 1.7), Math.sin(turn)).m_82541_();
                    Vec3 a = local.m_82549_(dir.m_82490_(radius * .45)), b = local.m_82549_(dir.m_82490_(radius * (1.3 + (step % 3) * .25)));
                    streak(out, matrix, a, b, camera.m_82546_(blast.center), .09F * blast.scale, alpha * .65F);
                    Vec3 spark = local.m_82549_(dir.m_82490_(.5 + age * .17 * blast.scale)).m_82520_(0, -age * age * .002, 0);
                    sphere(out, matrix, spark, .035F * blast.scale, .35F, .75F, 1F, alpha * .8F);
                }
                // u and v span the plane perpendicular to the blast axis. When the axis is
                // vertical, its cross product with +Y vanishes, and +X is used instead.
                Vec3 n = blast.axis, u = n.m_82537_(new Vec3(0, 1, 0)); if (u.m_82556_() < .001) u = new Vec3(1, 0, 0); u = u.m_82541_(); Vec3 v = n.m_82537_(u).m_82541_();
                ring(out, matrix, local, u, v, radius * 1.25, .1 * blast.scale, alpha * .8F);
                // After 4 ticks a fainter second ring follows, sized by the radius the blast had 4
                // ticks earlier and widened 1.65 times.
                if (age > 4) ring(out, matrix, local, u, v, ChampionsCinematicVfx.blastRadius(age - 4) * blast.scale * 1.65, .065 * blast.scale, alpha * .5F);
            }
            BufferUploader.m_231202_(out.m_231175_());
        } finally { pose.m_85849_(); }
    }

    /**
     * Adds the hand glow, streaks and ground glow to the current additive batch. It draws nothing
     * if there is no attacker, the attacker is more than 64 blocks away, or the time falls outside
     * [CHARGE, RECOVERY).
     */
    private static void chargeLight(BufferBuilder out, Matrix4f matrix, Vec3 camera, int detail, float partial) {
        Entity actor = ChampionsCinematicClientState.attackerEntity();
        if (actor == null || actor.m_20238_(camera) > 64.0 * 64.0) return;
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        // Wave-2 and Wave-3 ultimates draw no charge light here.
        if (ChampionsWave2UltimateChoreography.isWave2(definition.family())) return;
        if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) return;
        double time = ChampionsCinematicClientState.presentationTicks(partial);
        int charge = definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE);
        int release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        if (time < charge || time >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY)) return;
        // Before RELEASE the hand shows a charge fan; from RELEASE on it shows beam-side swirls.
        boolean beam = time >= release;
        Vec3 hand = ChampionsCinematicClientState.handSocket(actor, beam, partial);
        Vec3 rel = hand.m_82546_(camera); Vec3 face = camera.m_82546_(hand).m_82541_();
        // The timeline track "light.intensity" may override the default of .3 +
        // .65·chargeProgress. The result passes through unit and is then scaled by beam opacity.
        double intensity = ChampionsCinematicVfx.unit(definition.timeline().sample("light.intensity", time, .3 + .65 * definition.chargeProgress(time)));
        intensity *= ChampionsCinematicVfx.beamOpacity(definition, time);
        if (!beam) {
            // u and v are perpendicular to the view direction, so the fan spreads across the
            // screen. When looking straight up or down, +X is used instead.
            Vec3 u = face.m_82537_(new Vec3(0, 1, 0)); if (u.m_82556_() < .001) u = new Vec3(1, 0, 0); u = u.m_82541_();
            Vec3 v = face.m_82537_(u).m_82541_();
            for (int i = 0; i < detail; i++) {
                double turn = i * 2.399963 + time * .012;
                // At intensity 1, lengths are 1.2·1.15 = 1.38 for i % 3 = 0 and 2.5·1.15 = 2.875
                // for i % 3 = 2. The fan also rotates slowly with time.
                double length = (1.2 + (i % 3) * .65) * (.5 + intensity * .65);
                Vec3 dir = u.m_82490_(Math.cos(turn)).m_82549_(v.m_82490_(Math.sin(turn)));
                streak(out, matrix, rel.m_82549_(dir.m_82490_(.12)), rel.m_82549_(dir.m_82490_(length)), face, .035F,
                        (float) (intensity * (.4 + .12 * Math.sin(time * .12 + i))));
            }
        } else {
            // Up to three short streaks, 2.094 rad (about 120°) apart, spin around the beam axis
            // close to the hand.
            Vec3 target = ChampionsCinematicClientState.beamEndpoint(hand, partial).m_82546_(camera);
            Vec3 axis = target.m_82546_(rel); Vec3 u = axis.m_82537_(new Vec3(0, 1, 0)); if (u.m_82556_() < .001) u = new Vec3(1, 0, 0); u = u.m_82541_();
            // When hand and beam endpoint coincide there is no axis to orbit, so no swirl is
            // drawn.
            if (axis.m_82556_() > .001) {
                Vec3 v = axis.m_82541_().m_82537_(u).m_82541_(); Vec3 d = axis.m_82541_();
                for (int i = 0; i < Math.min(3, detail); i++) {
                    double a = time * .16 + i * 2.094; Vec3 side = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                    streak(out, matrix, rel.m_82549_(side.m_82490_(.16)), rel.m_82549_(d.m_82490_(.55 + i * .12)).m_82549_(side.m_82490_(.28)), face, .021F, (float) (intensity * .38));
                }
            }
        }
        // Ground under the hand is rescanned every 4 ticks or once the hand moves more than 2 blocks.
        if (groundAt == Long.MIN_VALUE || level.m_46467_() - groundAt >= 4 || hand.m_82557_(groundOrigin) > 4) {
            groundAt = level.m_46467_(); groundOrigin = hand; GROUND.clear();
            // Casts nine rays on a 3×3 grid spaced .9 apart, each from .3 above the hand down 5
            // blocks. Only upward-facing block hits count, lifted .015 so the disc does not
            // z-fight the surface.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                Vec3 start = hand.m_82520_(x * .9, .3, z * .9);
                BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82520_(0, -5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
                if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP) GROUND.add(hit.m_82450_().m_82520_(0, .015, 0));
            }
        }
        for (Vec3 p : GROUND) {
            // Glow fades with squared distance from the hand: at 2.5 squared blocks the factor is
            // 1/(1+1) = .5, giving .065·intensity.
            float alpha = (float) (intensity * .13 / (1.0 + p.m_82557_(hand) * .4));
            disc(out, matrix, p.m_82546_(camera), .8, alpha);
        }
    }

    /**
     * Draws two triangles: a wide one from the bright point `a` to transparent corners at `b`, and
     * a narrow, brighter core. `side` is perpendicular to both the streak and `view`, so the
     * streak faces the viewer. It is skipped when the two are parallel.
     */
    private static void streak(BufferBuilder out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 view, float width, float alpha) {
        Vec3 side = b.m_82546_(a).m_82537_(view); if (side.m_82556_() < 1.0e-6) return; side = side.m_82541_().m_82490_(width);
        add(out, matrix, a, .8F, .96F, 1, alpha); add(out, matrix, b.m_82549_(side), .15F, .55F, 1, 0); add(out, matrix, b.m_82546_(side), .15F, .55F, 1, 0);
        add(out, matrix, a.m_82549_(side.m_82490_(.3)), 1, 1, 1, alpha * .6F); add(out, matrix, b, .6F, .85F, 1, alpha * .15F); add(out, matrix, a.m_82546_(side.m_82490_(.3)), 1, 1, 1, alpha * .6F);
    }

    /**
     * A flat horizontal fan of 20 triangles, opaque at the center and fully transparent at the
     * rim.
     */
    private static void disc(BufferBuilder out, Matrix4f matrix, Vec3 c, double radius, float alpha) {
        for (int i = 0; i < 20; i++) {
            double a = i * Math.PI / 10, b = (i + 1) * Math.PI / 10;
            add(out, matrix, c, .2F, .65F, 1, alpha);
            add(out, matrix, c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius), .1F, .4F, 1, 0);
            add(out, matrix, c.m_82520_(Math.cos(b) * radius, 0, Math.sin(b) * radius), .1F, .4F, 1, 0);
        }
    }

    /**
     * Forty segments in the u–v plane, each a quad of two triangles. The inner edge carries
     * `alpha` and the outer edge, at radius + width, fades to zero.
     */
    private static void ring(BufferBuilder out, Matrix4f matrix, Vec3 c, Vec3 u, Vec3 v, double radius, double width, float alpha) {
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20, b = (i + 1) * Math.PI / 20;
            Vec3 a0 = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))), b0 = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
            add(out, matrix, c.m_82549_(a0.m_82490_(radius)), .5F, .85F, 1, alpha); add(out, matrix, c.m_82549_(b0.m_82490_(radius)), .5F, .85F, 1, alpha); add(out, matrix, c.m_82549_(a0.m_82490_(radius + width)), .15F, .5F, 1, 0);
            add(out, matrix, c.m_82549_(b0.m_82490_(radius)), .5F, .85F, 1, alpha); add(out, matrix, c.m_82549_(b0.m_82490_(radius + width)), .15F, .5F, 1, 0); add(out, matrix, c.m_82549_(a0.m_82490_(radius + width)), .15F, .5F, 1, 0);
        }
    }

    private static void sphere(BufferBuilder out, Matrix4f matrix, Vec3 center, float radius, float r, float g, float b, float alpha) {
        // Nearly invisible spheres are skipped, saving 360 vertices each.
        if (alpha < .002F) return;
        for (float[] p : SPHERE) {
            // Upward-facing vertices are brightened slightly so the sphere reads as round.
            float key = .65F + .35F * Math.max(0, p[1]);
            out.m_252986_(matrix, (float) center.f_82479_ + p[0] * radius, (float) center.f_82480_ + p[1] * radius, (float) center.f_82481_ + p[2] * radius)
                    .m_85950_(r * key, g * key, b * key, alpha).m_5752_();
        }
    }

    private static float[][] sphereMesh() {
        ArrayList<float[]> out = new ArrayList<>();
        for (int la = 0; la < 6; la++) for (int lo = 0; lo < 10; lo++) {
            float[] p00 = unit(la, lo), p10 = unit(la + 1, lo), p11 = unit(la + 1, lo + 1), p01 = unit(la, lo + 1);
            out.add(p00); out.add(p10); out.add(p11); out.add(p00); out.add(p11); out.add(p01);
        }
        return out.toArray(float[][]::new);
    }

    /**
     * `la` steps the polar angle by 30° from +Y, so la 0 is the top and la 6 the bottom. `lo`
     * steps the azimuth by 36°, so 10 steps close the circle.
     */
    private static float[] unit(int la, int lo) {
        double a = la * Math.PI / 6, o = lo * Math.PI / 5; return new float[]{(float) (Math.sin(a) * Math.cos(o)), (float) Math.cos(a), (float) (Math.sin(a) * Math.sin(o))};
    }

    /**
     * Vertices carry only position and colour, matching the POSITION_COLOR format that both
     * batches begin with.
     */
    private static void add(BufferBuilder out, Matrix4f matrix, Vec3 p, float r, float g, float b, float a) {
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }
}
