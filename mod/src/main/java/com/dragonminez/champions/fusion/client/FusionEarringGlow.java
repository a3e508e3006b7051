/*
 * Places a glowing billboard on a player's earring during fusion effects. Hooks that run while a
 * player model is drawn call captureFromPose or capture, and each stores a timestamped world
 * position in one of two static maps keyed by entity id. position reads these back: first a fresh
 * per-side pose sample, then a fresh head-bone sample, and otherwise an estimate from eye position
 * and yaw. The AFTER_PARTICLES pass then draws stacked camera-facing quads at that position for
 * each nearby glowing player, through one shared buffer that is flushed once after the loop.
 */
package com.dragonminez.champions.fusion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionEarringGlow {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/fx/fusao_brinco.png");

    /**
     * Offsets are in model pixels. capture divides them by 16 to get blocks, so 4.5 becomes
     * 0.28125, and takes the X sign from the earring side.
     */
    private static final float EAR_X = 4.5F;
    private static final float EAR_Y = 3F;
    private static final float EAR_Z = -0.5F;

    /**
     * position rejects any sample older than 250 ms by its nanoTime stamp, so once sampling stops
     * the glow falls back to the estimate.
     */
    private record Captured(Vec3 pos, long nanos) {}
    /**
     * Head-bone samples written by capture, one per entity id.
     */
    private static final Map<Integer, Captured> POS = new HashMap<>();

    // Two slots per player: even key for the right earring, odd key for the left one.
    private static final Map<Integer, Captured> POSE = new HashMap<>();

    public static void captureFromPose(net.minecraft.world.entity.player.Player player, PoseStack ps,
                                       software.bernie.geckolib.cache.object.GeoBone bone, int side) {
        // Capturing continues while inPotara holds, even when the glow is at or below 0.01, the
        // cutoff render uses.
        if (com.dragonminez.champions.fusion.client.FusionCinematicClient.earringGlow(player) <= 0.01F
                && !com.dragonminez.champions.fusion.client.FusionCinematicClient.inPotara(player)) return;
        java.util.List<software.bernie.geckolib.cache.object.GeoCube> cubes = bone.getCubes();
        if (cubes.isEmpty()) return;
        // Only the bone's last cube is measured. Its centre is the mean of every vertex of its
        // non-null quads, so six four-vertex quads give n = 24.
        software.bernie.geckolib.cache.object.GeoCube ball = cubes.get(cubes.size() - 1);
        org.joml.Vector3f c = new org.joml.Vector3f();
        int n = 0;
        for (software.bernie.geckolib.cache.object.GeoQuad q : ball.quads()) {
            if (q == null) continue;
            for (software.bernie.geckolib.cache.object.GeoVertex v : q.vertices()) {
                c.add(v.position());
                n++;
            }
        }
        if (n == 0) return;
        c.div(n);
        // Works on a copy of the pose and normal matrices so that prepMatrixForBone's bone
        // transform does not leak into the caller's stack.
        PoseStack copy = new PoseStack();
        copy.m_85850_().m_252922_().set(ps.m_85850_().m_252922_());
        copy.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
        software.bernie.geckolib.util.RenderUtils.prepMatrixForBone(copy, bone);
        org.joml.Vector4f v = copy.m_85850_().m_252922_().transform(new org.joml.Vector4f(c.x, c.y, c.z, 1));
        org.joml.Vector3f rel = new org.joml.Vector3f(v.x, v.y, v.z);
        // The inverse view rotation returns the point to world axes, and adding the camera
        // position then gives a world coordinate.
        com.mojang.blaze3d.systems.RenderSystem.getInverseViewRotationMatrix().transform(rel);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Non-finite results are dropped, which leaves any older sample to age out.
        if (Float.isFinite(rel.x) && Float.isFinite(rel.y) && Float.isFinite(rel.z)) {
            // For example, entity id 7 with side 1 writes key 14, and any other side writes key
            // 15.
            POSE.put(player.m_19879_() * 2 + (side > 0 ? 0 : 1),
                    new Captured(cam.m_82520_(rel.x, rel.y, rel.z), System.nanoTime()));
        }
    }

    private FusionEarringGlow() {
    }

    /**
     * Maps the description id of the first "head_tech" curio stack to 1 for "pothala_right" and -1
     * for "pothala_left". Anything else gives 0, including an empty slot, which yields "".
     */
    public static int side(Player p) {
        net.minecraft.world.item.ItemStack stack = com.dragonminez.common.util.CuriosUtil
                .getFirstStack(p, "head_tech");
        String id = stack.m_41619_() ? "" : stack.m_41720_().m_5524_();
        return id.contains("pothala_right") ? 1 : id.contains("pothala_left") ? -1 : 0;
    }

    public static void capture(Player p, GeoBone head) {
        int side = side(p);
        // Requires an earring, a head bone that tracks matrices so its world-space matrix is
        // filled, and a glow above zero.
        if (side == 0 || head == null || !head.isTrackingMatrices()
                || FusionCinematicClient.earringGlow(p) <= 0.0F) return;
        // With side -1 this is (-0.28125, 0.1875, -0.03125) blocks in head space before the
        // world-space matrix is applied.
        Vector4f v = new Vector4f(side * EAR_X / 16F, EAR_Y / 16F, EAR_Z / 16F, 1F);
        Matrix4f m = head.getWorldSpaceMatrix();
        m.transform(v);
        if (Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z))
            POS.put(p.m_19879_(), new Captured(new Vec3(v.x, v.y, v.z), System.nanoTime()));
    }

    public static Vec3 position(Entity e, float partial) {
        return position(e, partial, FusionCinematicClient.earringSide(e));
    }

    public static Vec3 position(Entity e, float partial, int side) {
        Captured pc = POSE.get(e.m_19879_() * 2 + (side > 0 ? 0 : 1));
        // Lookup order: a per-side pose sample under 250 ms old, then a head-bone sample of the
        // same age unless FusionFxSoft is enabled, then the estimate below.
        if (pc != null && System.nanoTime() - pc.nanos < 250_000_000L) return pc.pos;
        Captured c = FusionFxSoft.enabled() ? null : POS.get(e.m_19879_());
        if (c != null && System.nanoTime() - c.nanos < 250_000_000L) return c.pos;
        // At yaw 0, right = (-1, 0, 0), so side 1 puts the earring 0.27 blocks along -X and 0.14
        // below the eyes. Side 0 leaves it centred. Players use the partial-tick view yaw.
        double r = Math.toRadians(e instanceof Player pl ? pl.m_5675_(partial) : e.m_146908_());
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        return e.m_20299_(partial).m_82549_(right.m_82490_(0.27 * side)).m_82520_(0, -0.14, 0);
    }

    static void clear() {
        POS.clear();
        POSE.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Runs after particles only, and is skipped in soft mode.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (FusionFxSoft.enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera cam = e.getCamera();
        Vec3 cp = cam.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vc = null;
        float partial = e.getPartialTick();
        // Wraps nanoTime at 1000 seconds before converting, so the float stays small enough for
        // precise sin and rotation terms.
        float time = (System.nanoTime() % 1_000_000_000_000L) / 1e9F;
        for (Player p : mc.f_91073_.m_6907_()) {
            float glow = FusionCinematicClient.earringGlow(p);
            // Compares squared distance against 9216, which skips players beyond 96 blocks.
            if (glow <= 0.01F || p.m_20238_(cp) > 96 * 96) continue;
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            int color = FusionCinematicClient.earringColor(p);
            if (color == 0) continue;
            // The buffer is fetched on the first drawn player and flushed at the end only if it
            // was fetched.
            if (vc == null) vc = buffers.m_6299_(RenderType.m_110488_(TEX));
            Vec3 at = position(p, partial);
            PoseStack ps = e.getPoseStack();
            ps.m_85836_();
            ps.m_85837_(at.f_82479_ - cp.f_82479_, at.f_82480_ - cp.f_82480_, at.f_82481_ - cp.f_82481_);
            // The translation to the camera-relative offset, followed by the camera rotation,
            // makes each quad face the viewer.
            ps.m_252781_(cam.m_253121_());
            // Swings between 0.70 and 1.00 at 9 rad/s. With glow 1 and pulso 1, the two quads
            // below get half-sizes 0.26 and 0.13.
            float pulso = 0.85F + 0.15F * (float) Math.sin(time * 9F);
            quad(vc, ps, 0.10F + 0.16F * glow * pulso, time * 40F, color, glow, 0F);
            quad(vc, ps, (0.05F + 0.08F * glow) * pulso, -time * 60F + 45F, 0xFFFFFFFF, glow * 0.9F, 0F);
            float ring = FusionCinematicClient.earringRing(p);
            // A negative value draws no ring. The half-size eases out from 0.08 to 0.58 while the
            // quad fades: ring 0.5 gives 0.08 + 0.5 × 0.75 = 0.455 with alpha 0.5 × max(glow,
            // 0.6). It samples the texture's right half.
            if (ring >= 0F) {
                quad(vc, ps, 0.08F + 0.50F * (1F - (1F - ring) * (1F - ring)), 0F,
                        color, (1F - ring) * Math.max(glow, 0.6F), 0.5F);
            }
            ps.m_85849_();
        }
        if (vc != null) buffers.m_109912_(RenderType.m_110488_(TEX));
    }

    /**
     * Draws a square of half-size h, rotated by roll degrees, with u running from u0 to u0 + 0.5.
     * Fading scales RGB by a and keeps alpha at 255, so 0xFFFFFFFF at a = 0.5 becomes (127, 127,
     * 127).
     */
    private static void quad(VertexConsumer vc, PoseStack ps, float h, float roll, int argb, float a, float u0) {
        ps.m_85836_();
        ps.m_252781_(Axis.f_252403_.m_252977_(roll));
        Matrix4f m = ps.m_85850_().m_252922_();
        int r = (int) ((argb >> 16 & 0xFF) * a);
        int g = (int) ((argb >> 8 & 0xFF) * a);
        int b = (int) ((argb & 0xFF) * a);
        float[][] c = {{-h, -h, u0, 1}, {-h, h, u0, 0}, {h, h, u0 + .5F, 0}, {h, -h, u0 + .5F, 1}};
        for (float[] q : c)
            vc.m_252986_(m, q[0], q[1], 0).m_6122_(r, g, b, 255).m_7421_(q[2], q[3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_5601_(0, 0, 1).m_5752_();
        ps.m_85849_();
    }
}
