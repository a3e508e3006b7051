/*
 * Snapshots OpenGL and RenderSystem state when constructed and restores it in close(), for use in
 * try-with-resources around code that changes render state. It saves depth test, depth function
 * and depth write mask; face culling and cull mode; blending and its separate RGB and alpha
 * factors; the current shader; and the shader colour. It must be created and closed on the thread
 * that owns the GL context, because every field initializer queries GL directly.
 */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class ScopedRenderState implements AutoCloseable {
    /**
     * Field initializers capture state at construction, so the snapshot is taken at the exact
     * point the object is created.
     */
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final int cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final ShaderInstance shader = RenderSystem.getShader();
    /**
     * clone() keeps the saved colour independent of the array returned by getShaderColor().
     */
    private final float[] color = RenderSystem.getShaderColor().clone();

    @Override
    public void close() {
        // The depth function and cull mode are restored before their enable flags, so when a test
        // is re-enabled it already uses the saved settings.
        RenderSystem.depthFunc(depthFunc);
        GL11.glCullFace(cullFace);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        RenderSystem.depthMask(write);
        RenderSystem.blendFuncSeparate(src, dst, srcAlpha, dstAlpha);
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        // The saved shader is wrapped in a supplier because setShader takes one, and the supplier
        // returns the instance captured at construction.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
    }
}
