/*
 * Draws a space backdrop's sky and sun during the after-sky render stage. Space dimensions and
 * shadow passes are skipped, and without a backdrop nothing is drawn. onRenderLevel records the
 * backdrop in a render-thread field, then computes a spinning sky yaw.
 * SpaceAtmosphere.beginBackdrop turns that yaw into darkness and a sun direction. The sky, the sun
 * and the ambience are then drawn in that order. drawSun saves the GL blend, depth and cull state
 * plus the shader colour, and restores them in a finally block.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.client.SpaceAtmosphereApi;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Draws an active space backdrop's sky and sun after the sky stage in worlds that are not space
 * dimensions. Without a backdrop the vanilla sky is left untouched.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpaceBackdrop {

    private SpaceBackdrop() {
    }

    /** Time origin for the backdrop's spin. */
    private static final long START = System.nanoTime();

    /** The backdrop drawn this frame. Render-thread owned. */
    private static SpaceAtmosphereApi.Backdrop current;

    /** The backdrop being drawn, or null when none is. Render-thread owned. */
    static SpaceAtmosphereApi.Backdrop current() {
        return current;
    }

    /**
     * A level whose special effects are ChampionsSpaceEffects counts as space, and backdrops are
     * not drawn there.
     */
    private static boolean inSpace(Minecraft mc) {
        return mc.f_91073_ != null && mc.f_91073_.m_104583_() instanceof ChampionsSpaceEffects;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.m_91087_();
        var backdrop = SpaceAtmosphereApi.backdrop();
        // Clearing current here makes current() return null on any frame where no backdrop is
        // drawn.
        if (backdrop == null || mc.f_91073_ == null || inSpace(mc) || IrisCompat.isRenderingShadowPass()) {
            current = null;
            return;
        }
        current = backdrop;
        // The modulo bounds only the spin term, keeping float precision over long sessions. For
        // example, 10 s at 45 degrees per second gives 450 % 360 = 90, which is then added to
        // yawDegrees.
        float u = backdrop.yawDegrees()
                + (float) ((System.nanoTime() - START) / 1.0e9 * backdrop.spinDegreesPerSecond() % 360.0);
        // This must run before hasSun() and drawSun, because it sets the sun direction, visibility
        // and darkness that they read.
        SpaceAtmosphere.beginBackdrop(backdrop, u);
        PoseStack ps = event.getPoseStack();
        Matrix4f projection = event.getProjectionMatrix();
        ChampionsSpaceEffects.drawSky(ps, projection, event.getCamera(),
                event.getPartialTick(), backdrop.bodies(), u);
        if (SpaceAtmosphere.hasSun()) drawSun(ps, projection);
        SpaceAmbience.backdropSky(event, mc);
    }

    private static void drawSun(PoseStack ps, Matrix4f proj) {
        // For a backdrop, sunVisible equals its sun strength. So strength 1 with darkness 0.5
        // gives 1 × 0.25 = 0.25.
        float fade = SpaceAtmosphere.sunVisible() * SpaceAtmosphere.glowLight();
        if(fade<=.004F){return;}
        Vec3 dir = SpaceAtmosphere.sunDirection();
        // The current GL state is captured so the finally block can put it back exactly.
        boolean blend=GL11.glIsEnabled(GL11.GL_BLEND);
        boolean test=GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull=GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean mask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sr=GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dr=GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sa=GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), da=GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        float[] color=RenderSystem.getShaderColor().clone();
        ps.m_85836_();
        try{
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // The sun quad sits 80 units out along the sun direction.
            ps.m_85837_(dir.f_82479_*80d,dir.f_82480_*80d,dir.f_82481_*80d);
            // Undo the view rotation, then face the quad toward the camera.
            ps.m_252781_(ps.m_85850_().m_252922_().getUnnormalizedRotation(new Quaternionf()).conjugate());
            // The negated translation points from the quad back toward the camera and becomes the
            // quad's facing axis.
            Vector3f cam=new Vector3f(ps.m_85850_().m_252922_().getTranslation(new Vector3f())).negate();
            if(cam.lengthSquared()>1e-8f){
                cam.normalize();
                Vector3f r=new Vector3f(0,1,0).cross(cam);
                // When the facing axis is nearly vertical, the cross product with up vanishes, so
                // the X axis is used instead.
                if(r.lengthSquared()<1e-6f) r.set(1,0,0); else r.normalize();
                Vector3f u=new Vector3f(cam).cross(r);
                ps.m_252781_(new Quaternionf().setFromNormalized(new Matrix3f(r,u,cam)));
            }
            // 80 × tan(2.4°) ≈ 3.35, so the quad spans about 2.4 degrees of sky either side of
            // centre.
            float size=(float)(80d*Math.tan(Math.toRadians(2.4d)));
            ps.m_85841_(size,size,size);
            // The previous GL state is restored in the finally block.
            ChampionsBlend.additiveSeparate(GameRenderer::m_172811_);
            // The glare mesh is drawn first, then the warm-tinted core on top, both with additive
            // blending.
            float glare = Math.min(1.0F, fade);
            RenderSystem.setShaderColor(1f, 1f, 1f, glare);
            var eye = CosmosMeshCache.solarGlare();
            eye.m_85921_();
            eye.m_253207_(ps.m_85850_().m_252922_(), proj, GameRenderer.m_172811_());
            RenderSystem.setShaderColor(1f, 0.95f, 0.82f, glare);
            var core = CosmosMeshCache.billboard();
            core.m_85921_();
            core.m_253207_(ps.m_85850_().m_252922_(), proj, GameRenderer.m_172811_());
        } finally {
            // The buffer is unbound and the pose popped before the saved GL state is restored,
            // even if drawing throws.
            VertexBuffer.m_85931_();
            ps.m_85849_();
            RenderSystem.setShaderColor(color[0],color[1],color[2],color[3]);
            RenderSystem.blendFuncSeparate(sr,dr,sa,da);
            RenderSystem.depthMask(mask);
            if(blend){RenderSystem.enableBlend();}else{RenderSystem.disableBlend();}
            if(test){RenderSystem.enableDepthTest();}else{RenderSystem.disableDepthTest();}
            if(cull){RenderSystem.enableCull();}else{RenderSystem.disableCull();}
        }
    }
}
