/*
 * Draws the sky for one custom dimension from a 360-degree panorama, with a flat dark cube as the
 * fallback. renderSky first saves the GL and RenderSystem state it touches. It then draws the
 * panorama mesh, the ambience layers and the distant bodies, and restores that state in a finally
 * block whichever path was taken. A drawing failure sets the static resourceFailed flag, and every
 * later frame then goes straight to renderFallbackSky until resetFailure clears it.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

public final class ChampionsSpaceEffects extends DimensionSpecialEffects {
    /**
     * The flag persists across frames and is shared by every instance. Only resetFailure clears
     * it, and while it is set renderSky neither draws the panorama nor logs again.
     */
    private static boolean resourceFailed;
    public static void resetFailure() {
        resourceFailed = false;
    }

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "champions_space");
    public static final ResourceLocation SKYBOX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/champions_space_360.png");

    public ChampionsSpaceEffects() {
        super(Float.NaN, /* hasGround */ false,
                SkyType.NONE,
                /* forceBrightLightmap */ false,
                /* constantAmbientLight */ true);
    }

    @Override
    public Vec3 m_5927_(Vec3 biomeFogColor, float daylight) {
        // Returns a fixed color whatever the biome fog color or daylight, and the fallback cube is
        // tinted with these same values.
        return new Vec3(0.004, 0.018, 0.016);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick,
                                PoseStack poseStack, double camX, double camY, double camZ,
                                Matrix4f projectionMatrix) {
        // Returning true with nothing drawn tells Forge the clouds were handled, so no clouds
        // appear in this dimension.
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick,
                                     LightTexture lightTexture, double camX, double camY, double camZ) {
        // As with clouds, returning true with nothing drawn leaves the dimension without rain or
        // snow.
        return true;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             PoseStack poseStack, Camera camera, Matrix4f projectionMatrix,
                             boolean isFoggy, Runnable setupFog) {
        // During a shader-pack shadow pass nothing is drawn and no state is changed, so this early
        // return needs no restore.
        if (IrisCompat.isRenderingShadowPass()) return true;

        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // The array is cloned so the saved values stay fixed whatever later color calls do to the
        // returned array.
        float[] previousColor = RenderSystem.getShaderColor().clone();
        ShaderInstance previousShader = RenderSystem.getShader();

        int previousTexture0 = RenderSystem.getShaderTexture(0);
        int previousTexture1 = RenderSystem.getShaderTexture(1);
        int previousTextureUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousTextureBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int skyTexture = 0;

        int oldWrapS = GL11.GL_REPEAT;
        int oldWrapT = GL11.GL_REPEAT;
        // This is set only after the wrap modes have really been read, so the finally block never
        // writes the REPEAT defaults above onto a texture whose modes were not captured.
        boolean wrapCaptured = false;

        try {
            // Once a failure is recorded, the panorama is skipped entirely, and the finally block
            // still restores the saved state.
            if (resourceFailed) {
                renderFallbackSky(poseStack, camera);
                return true;
            }
            // While a shader pack is active, the custom shader is bypassed and a shader from
            // GameRenderer draws the mesh instead.
            ShaderInstance shader = IrisCompat.isShaderPackInUse() ? null : DMZShaders.cosmosSkyboxShader;
            ShaderInstance drawShader = shader != null ? shader : GameRenderer.m_172814_();
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> drawShader);
            RenderSystem.setShaderTexture(0, SKYBOX);
            // Reads back the GL id the location was bound to, which the wrap-mode calls and the
            // restore in finally both need.
            skyTexture = RenderSystem.getShaderTexture(0);
            RenderSystem.setShaderTexture(1, SKYBOX);
            // Each uniform is set only if the shader declares it, so a shader without these
            // uniforms is left alone.
            if (drawShader.m_173348_("SkyTint") != null) {
                drawShader.m_173348_("SkyTint").m_5805_(0.88f, 0.9f, 0.94f, 1f);
            }
            if (drawShader.m_173348_("SkyParams") != null) {
                drawShader.m_173348_("SkyParams").m_5805_(0f, 1.04f, 0.2f, 1f);
            }
            // With the custom shader the color stays plain white; with the fallback shader a
            // slight cool tint of 0.82, 0.84, 0.88 is applied through the shader color.
            RenderSystem.setShaderColor(shader != null ? 1f : 0.82f,
                    shader != null ? 1f : 0.84f, shader != null ? 1f : 0.88f, 1f);

            RenderSystem.bindTexture(skyTexture);
            oldWrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
            oldWrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
            wrapCaptured = true;
            // Horizontal repeat lets the panorama's left and right edges meet at the seam, and
            // vertical clamp stops the top and bottom rows from sampling the opposite edge.
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            poseStack.m_85836_();
            try {
                // The scale of 100 per axis matches the half-size of the fallback cube.
                poseStack.m_85841_(100f, 100f, 100f);
                VertexBuffer mesh = CosmosMeshCache.skybox();
                mesh.m_85921_();
                mesh.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, drawShader);
                VertexBuffer.m_85931_();
            } finally {
                poseStack.m_85849_();
            }
            try {
                SpaceAmbience.renderSkyLayers(poseStack, projectionMatrix, partialTick);
            } catch (RuntimeException ambienceFailure) {
                SpaceAmbience.clear();
            }
            // Resets the color and blend state left by the ambience layers, so the distant bodies
            // start from a known state.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            ChampionsCosmosClientRenderer.renderDistantBodies(poseStack, projectionMatrix, camera, partialTick);
            return true;
        } catch (RuntimeException failure) {
            VertexBuffer.m_85931_();
            if (!resourceFailed) {
                LogUtil.error(Env.CLIENT, "Cosmos skybox resource failed; using solid-space fallback until resource reload: {}",
                        failure.toString());
            }
            resourceFailed = true;
            try { renderFallbackSky(poseStack, camera); } catch (RuntimeException ignored) {}
            return true;
        } finally {
            VertexBuffer.m_85931_();
            if (wrapCaptured) {
                RenderSystem.bindTexture(skyTexture);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, oldWrapS);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, oldWrapT);
            }
            RenderSystem.setShaderTexture(0, previousTexture0);
            RenderSystem.setShaderTexture(1, previousTexture1);
            if (previousShader != null) RenderSystem.setShader(() -> previousShader);
            // The texture unit is restored before rebinding, so the old binding goes back onto the
            // unit it was read from.
            RenderSystem.activeTexture(previousTextureUnit);
            RenderSystem.bindTexture(previousTextureBinding);
            RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
            RenderSystem.depthMask(depthWrite);
            if (depthEnabled) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cullEnabled) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blendEnabled) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    /**
     * Draws an axis-aligned cube of half-size 100 around the pose origin as six quads in one QUADS
     * batch, using white vertices tinted to the fog color through the shader color. It changes
     * depth, cull, shader and color without restoring them and relies on renderSky's finally block
     * for that.
     */
    private static void renderFallbackSky(PoseStack poseStack, Camera camera) {
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(0.004f, 0.018f, 0.016f, 1f);
        poseStack.m_85836_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Every face below uses corners at plus or minus this value; for example, the first face
        // lies in the y = -100 plane.
        float radius = 100.0f;
        face(builder, matrix, -radius,-radius,-radius, -radius,-radius,radius, radius,-radius,radius, radius,-radius,-radius);
        face(builder, matrix, -radius, radius,-radius,  radius, radius,-radius, radius,radius,radius, -radius,radius,radius);
        face(builder, matrix, -radius,-radius,-radius,  radius,-radius,-radius, radius,radius,-radius, -radius,radius,-radius);
        face(builder, matrix, -radius,-radius, radius, -radius, radius,radius, radius,radius,radius, radius,-radius,radius);
        face(builder, matrix, -radius,-radius,-radius, -radius, radius,-radius, -radius,radius,radius, -radius,-radius,radius);
        face(builder, matrix,  radius,-radius,-radius,  radius,-radius,radius, radius,radius,radius, radius,radius,-radius);
        Tesselator.m_85913_().m_85914_();
        poseStack.m_85849_();
    }

    /**
     * Emits one quad as four white vertices transformed by matrix. The caller disables culling, so
     * winding order does not decide which faces show.
     */
    private static void face(BufferBuilder builder, Matrix4f matrix,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        builder.m_252986_(matrix, x0, y0, z0).m_85950_(1f, 1f, 1f, 1f).m_5752_();
        builder.m_252986_(matrix, x1, y1, z1).m_85950_(1f, 1f, 1f, 1f).m_5752_();
        builder.m_252986_(matrix, x2, y2, z2).m_85950_(1f, 1f, 1f, 1f).m_5752_();
        builder.m_252986_(matrix, x3, y3, z3).m_85950_(1f, 1f, 1f, 1f).m_5752_();
    }
}
