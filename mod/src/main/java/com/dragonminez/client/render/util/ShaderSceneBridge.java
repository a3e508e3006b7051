/*
 * Draws a background and a sky-darkening quad into a shader-pack target after that target's
 * deferred pass, using two shaders this mod registers itself. Each frame follows a fixed order.
 * beginFrame, at render-tick START, bumps the frame counter and clears the per-frame fields. arm
 * keeps a Target if its prepare call succeeds, and submitBackground stores a draw with copies of
 * its matrices. afterDeferred, called for that same target, then replays them inside a
 * ShaderSceneBridgeState snapshot. Any exception or linkage error goes through fail, which keeps
 * the bridge off until shader registration runs again and resets the failed flag.
 */
package com.dragonminez.client.render.util;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.champions.transformation.client.TransformacaoPlateia;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Draws the scene background into a shader-pack target after its deferred pass, using the mod's
 * own bridge shaders. Can be turned off with the {@link #PROPERTY} system property.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ShaderSceneBridge {
    /**
     * Boolean.getBoolean is true only when this system property equals "true", ignoring case, so
     * the bridge stays on unless the property is set that way.
     */
    public static final String PROPERTY = "dragonminez.champions.disableShaderSceneBridge";

    private static ShaderInstance color;
    private static ShaderInstance textured;
    /**
     * Set by arm for the current frame and cleared at each frame start and on failure;
     * afterDeferred ignores any other candidate.
     */
    private static Target target;
    /**
     * The background draw stored by submitBackground is consumed once by afterDeferred, which runs
     * it with the projection and model-view copies below.
     */
    private static Runnable background;
    private static Matrix4f projection;
    private static Matrix4f modelView;
    private static boolean failed;
    /**
     * True only while afterDeferred draws the veil and the background, so other code can tell that
     * its draws are going into the bridge target.
     */
    private static boolean drawing;
    private static boolean backgroundDrawn;
    /**
     * Incremented once per render-tick START and never reset, so readers can compare values to
     * tell frames apart.
     */
    private static long frame;

    private ShaderSceneBridge() {
    }

    public static boolean requested() {
        return !Boolean.getBoolean(PROPERTY);
    }

    /**
     * Requires a target armed this frame, so this is false from each frame start until arm
     * succeeds, and false again after any failure.
     */
    public static boolean available() {
        return requested()
                && !failed
                && target != null
                && color != null
                && textured != null
                && IrisCompat.isShaderPackInUse()
                && !IrisCompat.isRenderingShadowPass();
    }

    public static boolean isDrawing() {
        return drawing;
    }

    /**
     * Reads false whenever the bridge is unavailable, even if the background was drawn earlier in
     * the frame.
     */
    public static boolean backgroundDrawn() {
        return available() && backgroundDrawn;
    }

    public static long frame() {
        return frame;
    }

    public static ShaderInstance colorShader() {
        return color;
    }

    public static ShaderInstance texturedShader() {
        return textured;
    }

    /**
     * HIGHEST priority runs this reset ahead of lower-priority render-tick START listeners, so the
     * frame's state is cleared before any of them arms or submits.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        frame++;
        target = null;
        background = null;
        projection = null;
        modelView = null;
        backgroundDrawn = false;
    }

    public static void arm(Target candidate) {
        // Unlike available, this does not check for a shader pack. It only checks that the bridge
        // is requested, not failed, has both shaders, and is outside the shadow pass.
        if (!requested() || failed || color == null || textured == null || IrisCompat.isRenderingShadowPass()) {
            return;
        }

        // No local transformation session and the sky fully shown: nothing to bridge.
        if (TransformacaoClient.sessaoLocal() == null && TransformacaoPlateia.ceu() >= 0.999) {
            return;
        }

        // The snapshot restores GL state after the candidate's prepare call; a false result leaves
        // target null, and the bridge stays unavailable for the frame.
        try (ShaderSceneBridgeState ignored = new ShaderSceneBridgeState()) {
            if (candidate.sceneBridgePrepare()) {
                target = candidate;
            }
        } catch (RuntimeException | LinkageError failure) {
            fail(failure);
        }
    }

    public static void submitBackground(Matrix4f sceneProjection, Runnable draw) {
        if (!available()) {
            return;
        }

        // Both matrices are copied so that later changes do not reach the replay; the model view
        // comes from RenderSystem, not from the caller.
        projection = new Matrix4f(sceneProjection);
        modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        background = draw;
    }

    public static void afterDeferred(Target candidate) {
        if (!available() || candidate != target) {
            return;
        }

        // Taking the draw and clearing the field first means each submitted background runs at
        // most once, even if this method is called again for the same target.
        Runnable draw = background;

        background = null;

        // With no background and a ceu value of 0.999 or higher, the veil would have alpha of at
        // most 0.001, which skyVeil skips, so there is nothing to draw.
        if (draw == null && TransformacaoPlateia.ceu() >= 0.999) {
            return;
        }

        // The target's main-bound flag is cleared while drawing and put back in the innermost
        // finally, even if the draw throws.
        boolean mainBound = candidate.sceneBridgeMainBound();

        try (ShaderSceneBridgeState ignored = new ShaderSceneBridgeState()) {
            try {
                candidate.sceneBridgeMainBound(false);
                candidate.sceneBridgeBind();
                // Viewport, scissor, stencil, depth range, texture unit, color mask and shader
                // color are forced to known values for the target's full size; the snapshot puts
                // the caller's values back on close.
                RenderSystem.viewport(0, 0, candidate.sceneBridgeWidth(), candidate.sceneBridgeHeight());
                RenderSystem.disableScissor();
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDepthRange(0.0D, 1.0D);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

                ChampionsBlend.prime(ShaderSceneBridge::colorShader);

                drawing = true;

                // The veil runs first, while only the far-plane depth marks sky pixels; the
                // background is drawn afterwards on top of it.
                skyVeil();

                if (draw != null) {
                    RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
                    RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
                    RenderSystem.applyModelViewMatrix();
                    draw.run();
                    // Depth is copied only after the background is drawn, and backgroundDrawn is
                    // set only when that whole sequence finishes without throwing.
                    candidate.sceneBridgeCopyDepth();
                    backgroundDrawn = true;
                }
            } finally {
                try {
                    // Unbind the bridge's own shaders so they are not left active.
                    ShaderInstance current = RenderSystem.getShader();

                    if (current == color || current == textured) {
                        current.m_173362_();
                    }
                } finally {
                    // drawing and the main-bound flag are reset even if unbinding the shader
                    // throws; the snapshot's close then restores GL state before any exception
                    // reaches fail.
                    drawing = false;
                    candidate.sceneBridgeMainBound(mainBound);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            fail(failure);
        }
    }

    /**
     * A single builder is shared by every veil draw; 256 is its initial size, enough for one
     * four-vertex quad.
     */
    private static final BufferBuilder SKY = new BufferBuilder(256);

    /**
     * Darkens the far-plane (sky) pixels with a fullscreen quad whose opacity is the inverse of the
     * sky visibility.
     */
    private static void skyVeil() {
        // ceu acts as sky visibility here: at 0.25 the quad's alpha is 0.75, and at 1.0 the alpha
        // is 0, so the early return skips the draw.
        float alpha = (float) (1.0D - TransformacaoPlateia.ceu());

        if (alpha <= 0.001F) {
            return;
        }

        // With an identity projection, corners at ±1 span the whole viewport and z = 1 sits on the
        // far plane. The EQUAL depth test then passes only where the stored depth is the far
        // value, and with depth writes off the target's depth is left untouched.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        RenderSystem.getModelViewStack().m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_EQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Default blending mixes the black vertex color over the existing pixel by alpha,
        // darkening sky pixels in proportion to 1 - ceu.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(ShaderSceneBridge::colorShader);

        if (SKY.m_85732_()) {
            SKY.m_231175_().m_231200_();
        }

        SKY.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        SKY.m_5483_(-1.0D, -1.0D, 1.0D).m_85950_(0.0F, 0.0F, 0.0F, alpha).m_5752_();
        SKY.m_5483_(1.0D, -1.0D, 1.0D).m_85950_(0.0F, 0.0F, 0.0F, alpha).m_5752_();
        SKY.m_5483_(1.0D, 1.0D, 1.0D).m_85950_(0.0F, 0.0F, 0.0F, alpha).m_5752_();
        SKY.m_5483_(-1.0D, 1.0D, 1.0D).m_85950_(0.0F, 0.0F, 0.0F, alpha).m_5752_();
        BufferUploader.m_231202_(SKY.m_231175_());
    }

    /**
     * Clears the frame's target and background so that available turns false at once. The error is
     * logged only for the first failure after each shader registration, because register resets
     * failed.
     */
    private static void fail(Throwable failure) {
        target = null;
        background = null;
        backgroundDrawn = false;

        if (!failed) {
            LogUtil.error(Env.CLIENT, "Shader scene bridge disabled until shader reload: {}", failure.toString());
        }

        failed = true;
    }

    /**
     * Implemented by the render target the bridge draws into. Prepare decides whether the target
     * can be used this frame, bind and the two sizes set up drawing, copy depth runs after the
     * background, and the main-bound pair lets afterDeferred save, clear and restore that flag.
     */
    public interface Target {
        boolean sceneBridgePrepare();

        void sceneBridgeBind();

        int sceneBridgeWidth();

        int sceneBridgeHeight();

        void sceneBridgeCopyDepth();

        boolean sceneBridgeMainBound();

        void sceneBridgeMainBound(boolean bound);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Every shader registration resets the loaded shaders, the target and the failed flag,
            // so a bridge that failed earlier in the session is tried again here.
            color = null;
            textured = null;
            target = null;
            failed = false;

            if (!requested()) {
                return;
            }

            try {
                // Each callback stores its shader once it is loaded. Because available needs both
                // shaders, a throw from either registration leaves the bridge off through fail.
                event.registerShader(new ShaderInstance(
                                event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("dragonminez", "scene_bridge_color"),
                                DefaultVertexFormat.f_85815_),
                        shader -> color = shader);
                event.registerShader(new ShaderInstance(
                                event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("dragonminez", "scene_bridge_tex_color"),
                                DefaultVertexFormat.f_85819_),
                        shader -> textured = shader);
            } catch (Exception | LinkageError failure) {
                fail(failure);
            }
        }
    }
}
