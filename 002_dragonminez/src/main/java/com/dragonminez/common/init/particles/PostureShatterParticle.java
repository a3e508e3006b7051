/*
 * Draws a brief camera-facing shatter effect instead of a sprite. The constructor clamps the
 * requested size, widens the bounding box to match, records once whether the spot is in sight, and
 * fires PostureBreakCameraFeedback for this particle. Each frame, m_5744_ builds its own matrix
 * and sets additive blending. PostureShatterGeometry then emits quads for the current progress
 * fraction, and the render state is reset in a finally block.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.client.render.effects.PostureBreakCameraFeedback;
import com.dragonminez.client.render.effects.PostureShatterGeometry;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PostureShatterParticle extends Particle {
    private final float scale;
    private final boolean overBodies;

    public PostureShatterParticle(ClientLevel level, double x, double y, double z, double size) {
        super(level, x, y, z);
        this.f_107225_ = 24;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_107217_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107215_ = 0.0D;

        // Non-finite, zero or negative sizes fall back to 1, and other sizes are clamped to 1..3;
        // for example, 5 gives scale 3 and 0.4 gives scale 1.
        this.scale = (float) (Double.isFinite(size) && size > 0.0D ? Math.max(1.0D, Math.min(3.0D, size)) : 1.0D);
        // The box half-width follows the scale, giving a cube 6.4 units wide at scale 1 and 19.2
        // at scale 3.
        double extent = 3.2D * this.scale;
        m_107259_(new AABB(x - extent, y - extent, z - extent, x + extent, y + extent, z + extent));

        // This is checked only at spawn; when true, the depth test is off while drawing, so the
        // effect shows over what stands in front of it.
        this.overBodies = PostureBreakCameraFeedback.inSight(level, x, y, z);
        PostureBreakCameraFeedback.trigger(x, y, z, this.scale);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    @Override
    public void m_5744_(VertexConsumer ignored, Camera camera, float partialTick) {
        Vec3 pos = camera.m_90583_();
        // A fresh PoseStack translates by particle position minus camera position, applies the
        // camera rotation and then the uniform scale, so local x/y geometry faces the camera.
        PoseStack pose = new PoseStack();
        pose.m_85837_(this.f_107212_ - pos.f_82479_, this.f_107213_ - pos.f_82480_, this.f_107214_ - pos.f_82481_);
        pose.m_252781_(camera.m_253121_());
        pose.m_85841_(this.scale, this.scale, this.scale);
        Matrix4f mat = pose.m_85850_().m_252922_();

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE blends additively, so overlapping shards brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        if (this.overBodies) RenderSystem.disableDepthTest();
        // The finally block restores state even if drawing throws; it re-enables the depth test
        // whether or not it was disabled.
        try {
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            boolean low = "LOW".equals(ConfigManager.getUserConfig().getCinematicQuality());
            // Progress is (f_107224_ + partialTick) / f_107225_; with f_107225_ 24, f_107224_ 12
            // and partialTick 0.5 it is 12.5/24, about 0.52. Each callback supplies four corners
            // plus one packed color per corner.
            PostureShatterGeometry.draw((ax, ay, bx, by, cx, cy, dx, dy, ca, cb, cc, cd) -> {
                vertex(b, mat, ax, ay, ca);
                vertex(b, mat, bx, by, cb);
                vertex(b, mat, cx, cy, cc);
                vertex(b, mat, dx, dy, cd);
            }, (this.f_107224_ + partialTick) / this.f_107225_, low);
            // The buffer is ended and drawn here, so the VertexConsumer passed to m_5744_ goes
            // unused.
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * z is 0, so every quad lies in the camera-facing plane. Color is unpacked as ARGB, with an
     * unsigned shift for alpha, so 0x80FF0000 gives alpha 128 and red 255.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, double x, double y, int c) {
        b.m_252986_(m, (float) x, (float) y, 0.0F)
                .m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24)
                .m_5752_();
    }
}
