/*
 * Snapshots OpenGL and RenderSystem state when constructed and writes it back in close, so
 * ShaderSceneBridge can wrap risky work in try-with-resources. The field initializers run first,
 * in declaration order, and read framebuffer, program, vertex array, buffer, texture, enable and
 * function state. The constructor then reads the viewport, scissor box, depth range, the texture
 * bound on unit 0, and blend and color-mask state for every draw buffer, and ends with a
 * model-view stack call. close writes per-buffer state directly through GL and rebinds the
 * framebuffers and viewport last.
 */
package com.dragonminez.client.render.util;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

final class ShaderSceneBridgeState implements AutoCloseable {
    private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int write = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    private final int elementBuffer = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    /**
     * Assigned in the constructor, after the field initializers have already saved the active unit
     * that the constructor must switch back to.
     */
    private final int texture0;
    private final int shaderTexture0 = RenderSystem.getShaderTexture(0);
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final double[] depthRange = new double[2];
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final int cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
    /**
     * With OpenGL 4.0 or ARB_draw_buffers_blend, blend functions and equations are read and
     * restored per draw buffer. Otherwise the single global value is stored for each buffer, and
     * close rewrites only enables and masks per buffer.
     */
    private final boolean indexedBlend = GL.getCapabilities().OpenGL40 || GL.getCapabilities().GL_ARB_draw_buffers_blend;
    /**
     * Rows are indexed by draw buffer. The six columns follow the order of the names array in the
     * constructor, which close relies on: source and destination RGB, source and destination
     * alpha, then the RGB and alpha equations.
     */
    private final int[][] blend;
    private final boolean[][] masks;
    private final boolean[] blendEnabled;
    private final float[] color = RenderSystem.getShaderColor().clone();
    private final ShaderInstance shader = RenderSystem.getShader();
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final VertexSorting sorting = RenderSystem.getVertexSorting();

    ShaderSceneBridgeState() {
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, this.scissorBox);
        GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, this.depthRange);

        try {
            // Unit 0 is made active only long enough to read its 2D texture binding; the finally
            // block returns to the saved unit even if the query throws.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            this.texture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        } finally {
            RenderSystem.activeTexture(this.activeTexture);
        }

        // The array sizes follow the implementation limit; with a limit of 8, the blend table is 8
        // by 6 and the mask table 8 by 4.
        int count = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);

        this.blend = new int[count][6];
        this.masks = new boolean[count][4];
        this.blendEnabled = new boolean[count];

        int[] names = {
                GL14.GL_BLEND_SRC_RGB, GL14.GL_BLEND_DST_RGB, GL14.GL_BLEND_SRC_ALPHA,
                GL14.GL_BLEND_DST_ALPHA, GL20.GL_BLEND_EQUATION_RGB, GL20.GL_BLEND_EQUATION_ALPHA
        };

        // Per draw buffer: blend enable, blend functions/equations and color write mask.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A four-byte buffer from the thread's memory stack is reused for every buffer's mask
            // and released when the try block ends; each nonzero byte becomes true.
            ByteBuffer mask = stack.malloc(4);

            for (int i = 0; i < count; i++) {
                // The per-buffer blend enable is always read with the indexed query, whether or
                // not indexed blend functions are supported.
                this.blendEnabled[i] = GL30.glIsEnabledi(GL11.GL_BLEND, i);

                for (int j = 0; j < names.length; j++) {
                    this.blend[i][j] = this.indexedBlend
                            ? GL30.glGetIntegeri(names[j], i)
                            : GL11.glGetInteger(names[j]);
                }

                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, mask);

                for (int j = 0; j < 4; j++) {
                    this.masks[i][j] = mask.get(j) != 0;
                }
            }
        }

        RenderSystem.getModelViewStack().m_85836_();
    }

    @Override
    public void close() {
        ChampionsBlend.restoreVanillaCache();

        // Restore the global (buffer 0) state through RenderSystem so its cache matches, then each draw buffer.
        RenderSystem.blendFuncSeparate(blend[0][0], blend[0][1], blend[0][2], blend[0][3]);
        // blendEquation applies one equation to both parts, then glBlendEquationSeparate
        // overwrites it with the saved RGB and alpha pair.
        RenderSystem.blendEquation(blend[0][4]);
        GL20.glBlendEquationSeparate(blend[0][4], blend[0][5]);

        if (blendEnabled[0]) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }

        RenderSystem.colorMask(masks[0][0], masks[0][1], masks[0][2], masks[0][3]);

        // This loop rewrites every buffer, including buffer 0 set just above. Functions and
        // equations are rewritten only when indexedBlend was true at construction, using the 4.0
        // entry points when present and the ARB ones otherwise.
        for (int i = 0; i < blend.length; i++) {
            if (indexedBlend) {
                if (GL.getCapabilities().OpenGL40) {
                    GL40.glBlendFuncSeparatei(i, blend[i][0], blend[i][1], blend[i][2], blend[i][3]);
                    GL40.glBlendEquationSeparatei(i, blend[i][4], blend[i][5]);
                } else {
                    ARBDrawBuffersBlend.glBlendFuncSeparateiARB(
                            i,
                            blend[i][0],
                            blend[i][1],
                            blend[i][2],
                            blend[i][3]
                    );
                    ARBDrawBuffersBlend.glBlendEquationSeparateiARB(i, blend[i][4], blend[i][5]);
                }
            }

            if (blendEnabled[i]) {
                GL30.glEnablei(GL11.GL_BLEND, i);
            } else {
                GL30.glDisablei(GL11.GL_BLEND, i);
            }

            GL30.glColorMaski(i, masks[i][0], masks[i][1], masks[i][2], masks[i][3]);
        }

        if (cull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }

        GL11.glCullFace(cullFace);
        RenderSystem.depthMask(depthWrite);
        RenderSystem.depthFunc(depthFunc);

        if (depth) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }

        GL11.glDepthRange(depthRange[0], depthRange[1]);

        if (stencil) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        } else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }

        // The saved box is applied even when scissoring was off and the test is then disabled, so
        // both the rectangle and the enable flag match the snapshot.
        RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);

        if (!scissor) {
            RenderSystem.disableScissor();
        }

        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        // RenderSystem's slot 0 texture is restored first. Unit 0 is then made active to rebind
        // its raw GL texture, and the originally active unit is selected again.
        RenderSystem.setShaderTexture(0, shaderTexture0);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(texture0);
        RenderSystem.activeTexture(activeTexture);
        RenderSystem.setShader(() -> shader);
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, sorting);
        BufferUploader.m_231208_();
        // The vertex array goes back before the buffers. The element array binding belongs to the
        // bound vertex array object, so it is rebound only when a nonzero one is active again.
        GlStateManager._glBindVertexArray(vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);

        if (vao != 0) {
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
        }

        // The raw program is rebound after setShader, so the program that was current in GL at
        // construction is the one left bound.
        GlStateManager._glUseProgram(program);
        // The framebuffers and viewport are restored last, after every other state write.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, write);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }
}
