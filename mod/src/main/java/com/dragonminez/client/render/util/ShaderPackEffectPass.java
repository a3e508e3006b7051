/*
 * Queues effect draws together with copies of the projection and model-view matrices that are
 * current when each draw is submitted, then replays the draws after the level has rendered. A
 * render-tick START clears the queue. submit adds to it outside the shadow pass. afterLevel, at
 * the AFTER_LEVEL stage, drains the queue and runs each entry only when
 * Minecraft.m_91087_().f_91073_ is not null and IrisCompat reports a shader pack in use. Every
 * replay goes through onMainTarget, which saves framebuffer, viewport, matrix, shader, depth,
 * blend and cull state, draws with the captured matrices, and puts the saved state back in a
 * finally block.
 */
package com.dragonminez.client.render.util;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Queues effect draws during a frame and replays them on the main render target after the level
 * has been rendered, when a shader pack is in use.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ShaderPackEffectPass {
    private static final FrameEffectQueue PENDING = new FrameEffectQueue();
    /**
     * Set after the first replay failure and never cleared in this class, so only one error is
     * logged while later failures are swallowed silently.
     */
    private static boolean reportedFailure;
    /**
     * True only while a renderLateEffects call is running; within this class only the public
     * getter reads it.
     */
    private static boolean renderingLateEffects;

    private ShaderPackEffectPass() {
    }

    public static boolean isRenderingLateEffects() {
        return renderingLateEffects;
    }

    /**
     * Runs the draw with the late-effects flag set, restoring the previous flag afterwards.
     */
    public static void renderLateEffects(Runnable draw) {
        // Saving the old value lets calls nest: an inner call leaves the flag true for the rest of
        // the outer call, and only the outermost call sets it back to false.
        boolean previous = renderingLateEffects;

        renderingLateEffects = true;

        try {
            draw.run();
        } finally {
            renderingLateEffects = previous;
        }
    }

    public static void submit(Object key, boolean hand, Runnable draw) {
        // Nothing is queued during the shadow pass.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }

        // Capture the current matrices; the draw is replayed later in the frame.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());

        // The key and hand flag go to the queue unchanged, and the wrapped runnable does nothing
        // until afterLevel runs it.
        PENDING.submit(key, hand, () -> onMainTarget(projection, modelView, draw));
    }

    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // Clearing at the start of each render tick drops anything left over, so queued draws
            // never carry into the next frame.
            PENDING.clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void afterLevel(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage outside the shadow pass replays draws; every other stage
        // leaves the queue untouched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || IrisCompat.isRenderingShadowPass()) {
            return;
        }

        // The queue is drained before the world and shader-pack checks, so when those checks skip
        // the replay the draws are discarded rather than kept.
        List<Runnable> draws = PENDING.drain();

        if (Minecraft.m_91087_().f_91073_ == null || !IrisCompat.isShaderPackInUse()) {
            return;
        }

        // Each draw has its own try, so one failing draw does not stop the rest of the list from
        // running.
        for (Runnable draw : draws) {
            try {
                draw.run();
            } catch (RuntimeException | LinkageError failure) {
                if (!reportedFailure) {
                    LogUtil.error(Env.CLIENT, "Shader-pack effect pass failed: {}", failure.toString());
                }

                // The flag is set outside the if so that it stays true after any failure; the
                // check above lets only the first failure's text reach the log.
                reportedFailure = true;
            }
        }
    }

    /**
     * Runs one queued draw on the main target with the matrices captured at submit time.
     * Everything read before the try is written back in the finally block even if the draw throws,
     * so the code that runs after afterLevel sees its own state again.
     */
    private static void onMainTarget(Matrix4f projection, Matrix4f modelView, Runnable draw) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int write = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);

        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        ShaderInstance previousShader = RenderSystem.getShader();
        PoseStack stack = RenderSystem.getModelViewStack();

        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int face = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        int sRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int beRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int beAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        // Cloned so that setShaderColor below cannot change the saved values.
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        stack.m_85836_();

        try {
            Minecraft.m_91087_().m_91385_().m_83947_(true);

            // The saved vertex sorting is reused with the captured projection, so only the matrix
            // changes.
            RenderSystem.setProjectionMatrix(projection, sorting);
            stack.m_85850_().m_252922_().set(modelView);
            RenderSystem.applyModelViewMatrix();
            // A white shader color and a LEQUAL depth test with writes on give every replayed draw
            // the same starting state, whatever ran before it.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);

            draw.run();
        } finally {
            // Restoration ends with the framebuffer bindings and the viewport, so the caller's
            // target becomes active again only after all other state is back.
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.blendFuncSeparate(sRgb, dRgb, sAlpha, dAlpha);
            GL20.glBlendEquationSeparate(beRgb, beAlpha);

            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }

            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }

            GL11.glCullFace(face);

            RenderSystem.depthMask(depthWrite);
            RenderSystem.depthFunc(func);

            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }

            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            // The saved shader is handed back through a supplier that returns the captured
            // instance.
            RenderSystem.setShader(() -> previousShader);

            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, sorting);

            // The read and draw framebuffers were saved separately and may differ, so each is
            // rebound on its own.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, write);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }
}
