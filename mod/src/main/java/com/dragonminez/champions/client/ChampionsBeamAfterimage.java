/*
 * Keeps a short afterimage of a cinematic ki beam. capture stores the beam's geometry at that
 * moment in one static Snapshot, and each new capture replaces the last one. The render handler
 * draws that snapshot at AFTER_PARTICLES as sixteen thin additive streaks that slide along the
 * frozen axis and fade over half a second. The snapshot is dropped when its world epoch or
 * dimension no longer matches the client, or when its age leaves the trail window.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.combat.ChampionsBeamPresentation;
import com.dragonminez.champions.combat.ChampionsCinematicBeam;
import com.dragonminez.champions.combat.ChampionsCinematicBeamGeometry;
import com.dragonminez.champions.combat.ChampionsCinematicPower;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsBeamAfterimage {
    /**
     * Trail lifetime in seconds. The fade drops linearly from 1 at capture time to 0 at this age.
     */
    private static final double TRAIL_SECONDS = 0.5;
    private static final int STREAKS = 16;
    /**
     * The only trail state, shared by capture, onWorldEpoch and render. Null means there is
     * nothing to draw.
     */
    private static Snapshot snapshot;
    private ChampionsBeamAfterimage() {
    }

    /**
     * Each early return below leaves any earlier snapshot in place, so a capture that gets no beam
     * does not erase a trail that is still fading.
     */
    static void capture(long worldEpoch) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        Entity attacker = ChampionsCinematicClientState.attackerEntity();
        if (level == null || attacker == null || !ChampionsCinematicClientState.isActive()) return;

        // No trail when the ki model replaces this ultimate's beam.
        if (KiUltimates.substituiFeixe(ChampionsCinematicClientState.definition().id())) return;

        float partial = minecraft.m_91296_();
        Vec3 hand = ChampionsCinematicClientState.handSocket(attacker, true, partial);
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        // The tick is clamped just below the start of RECOVERY. A capture made during or after
        // recovery still gets the length and radius of the last frame before recovery.
        double localTick = Math.min(
                ChampionsCinematicClientState.presentationTicks(partial),
                definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY) - 0.001);
        Vec3 toVictim = ChampionsCinematicClientState.cameraVictimPosition().m_82546_(hand);
        // A near-zero hand-to-victim vector cannot be normalised into a direction.
        if (toVictim.m_82556_() < 0.001) return;

        double length = ChampionsCinematicBeam.length(definition, localTick, toVictim.m_82553_());
        Vec3 end = hand.m_82549_(toVictim.m_82541_().m_82490_(length));
        BlockHitResult block = level.m_45547_(new ClipContext(hand, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        // The end is pulled back to the first collider block hit, so the trail stops at walls like
        // the beam does.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        Vec3 axis = end.m_82546_(hand);
        if (axis.m_82556_() < 0.01) return;

        Vec3 front = axis.m_82541_();
        // right is front crossed with world up. For a vertical beam that product is zero, so world
        // X is used instead: front (0,1,0) crossed with (1,0,0) gives (0,0,-1).
        Vec3 right = front.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.001) right = front.m_82537_(new Vec3(1.0, 0.0, 0.0));
        right = right.m_82541_();
        // front, right and up form an orthonormal frame. The streaks are placed in the plane
        // spanned by right and up.
        Vec3 up = front.m_82537_(right).m_82541_();
        // The radius stored here already includes the presentation scale. bornNanos uses the wall
        // clock, so the trail's age does not depend on game ticks.
        snapshot = new Snapshot(worldEpoch, level.m_46472_().m_135782_().toString(),
                ChampionsCinematicClientState.sessionId(), hand, end, right, up,
                definition.beamRadius(localTick) * ChampionsBeamPresentation.radiusScale(definition, localTick),
                ChampionsCinematicBeamGeometry.bodyScale(attacker.m_20206_()),
                ChampionsCinematicClientState.auraBoost(attacker, partial),
                ChampionsCinematicPower.front(definition.choreographyTime(localTick)), System.nanoTime());
    }

    static void onWorldEpoch(long worldEpoch) {
        // Clears a snapshot taken in an earlier world epoch.
        if (snapshot != null && snapshot.epoch() != worldEpoch) snapshot = null;
    }

    // A fading copy of the last fired beam, drawn as additive streaks along its frozen axis.
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || snapshot == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A snapshot from another epoch or dimension is discarded, not drawn, so the trail cannot
        // appear in a world it was not captured in.
        if (minecraft.f_91073_ == null || snapshot.epoch() != ChampionsCinematicClientState.worldEpoch()
                || !snapshot.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) {
            snapshot = null;
            return;
        }
        double age = (System.nanoTime() - snapshot.bornNanos()) / 1_000_000_000.0;
        // A negative age is also treated as expired.
        if (age < 0.0 || age >= TRAIL_SECONDS) {
            snapshot = null;
            return;
        }
        // Example: at age 0.25 s the fade is 1 - 0.25 / 0.5 = 0.5.
        float fade = (float) (1.0 - age / TRAIL_SECONDS);

        Vec3 axis = snapshot.end().m_82546_(snapshot.origin());
        double length = axis.m_82553_();
        int streaks = STREAKS;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            // Vertices are built relative to the beam origin, and this translation moves that
            // origin into camera-relative space.
            pose.m_85837_(snapshot.origin().f_82479_ - camera.f_82479_, snapshot.origin().f_82480_ - camera.f_82480_, snapshot.origin().f_82481_ - camera.f_82481_);
            ChampionsBlend.additive(GameRenderer::m_172811_);
            RenderSystem.enableDepthTest();
            // Depth testing stays on, so solid geometry still hides the streaks. Depth writes are
            // off so the streaks do not hide each other, and culling is off so each quad shows
            // from both sides.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // a per-trail phase keeps simultaneous shots from painting identical braids
            double phase = (snapshot.session().getLeastSignificantBits() & 0xFFFFL) / 65535.0;
            for (int streak = 0; streak < streaks; streak++) {
                // streaks slide down the axis as the trail ages
                double peak = length * (streak + 0.5) / streaks + age * 8.0;
                if (peak > length) continue;
                // a short segment behind the streak head, not a full ray
                double tail = Math.max(0.0, peak - (0.18 + 0.24 * (streak % 3)));
                double angle = streak * 2.39996323 + phase * 6.283 + age * 0.7;
                // The half-width scales with body size and narrows as the fade drops.
                double tube = 0.012 * snapshot.scale() * fade;
                // cross-section radius, uniform along the path and staggered per streak
                double sectionRadius = snapshot.radius() * (0.5 + 0.5 * ((streak % 3) / 2.0));
                double cosAngle = Math.cos(angle), sinAngle = Math.sin(angle);
                // Vertices 0 and 1 sit at the tail and vertices 2 and 3 at the peak. The side
                // offsets run -, +, +, -, which gives one flat ribbon per streak. The
                // (sectionRadius, side) offset is rotated by the angle into the right/up plane.
                for (int quad = 0; quad < 4; quad++) {
                    double along = (quad < 2 ? tail : peak) / length;
                    double side = quad == 1 || quad == 2 ? tube : -tube;
                    double sectionX = cosAngle * sectionRadius - sinAngle * side;
                    double sectionY = sinAngle * sectionRadius + cosAngle * side;
                    buffer.m_252986_(matrix,
                            (float) (axis.f_82479_ * along + snapshot.right().f_82479_ * sectionX + snapshot.up().f_82479_ * sectionY),
                            (float) (axis.f_82480_ * along + snapshot.right().f_82480_ * sectionX + snapshot.up().f_82480_ * sectionY),
                            (float) (axis.f_82481_ * along + snapshot.right().f_82481_ * sectionX + snapshot.up().f_82481_ * sectionY))
                            .m_85950_(0.24f, 0.83f, 1.0f, 0.65f * fade).m_5752_();
                }
            }
            // All streaks go out in a single draw.
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // Pops the matrix pushed before the try, even when drawing throws.
            pose.m_85849_();
        }
    }

    private record Snapshot(long epoch, String dimension, UUID session, Vec3 origin, Vec3 end,
                            Vec3 right, Vec3 up, double radius, double scale, double boost, double front, long bornNanos) {
    }
}
