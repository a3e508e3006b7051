// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Render state the mod reads back is kept; every GL call does nothing. */
public class RenderSystem {
	private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
	private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
	private static final int[] shaderTextures = new int[12];
	private static final ResourceLocation[] shaderTextureLocations = new ResourceLocation[12];
	private static float shaderFogStart;
	private static float shaderFogEnd = 1.0F;
	private static FogShape shaderFogShape = FogShape.SPHERE;
	private static Matrix4f projectionMatrix = new Matrix4f();
	private static Matrix4f savedProjectionMatrix = new Matrix4f();
	private static VertexSorting vertexSorting = VertexSorting.f_276450_;
	private static VertexSorting savedVertexSorting = VertexSorting.f_276450_;
	private static final Matrix4f modelViewMatrix = new Matrix4f();
	private static final Matrix4f textureMatrix = new Matrix4f();
	private static final PoseStack modelViewStack = new PoseStack();
	private static Matrix3f inverseViewRotationMatrix = new Matrix3f();
	private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
	private static ShaderInstance shader;
	private static float shaderGameTime;
	private static float shaderGlintAlpha = 1.0F;

	public static void depthMask(boolean flag) {
	}

	public static void enableDepthTest() {
	}

	public static void disableDepthTest() {
	}

	public static void depthFunc(int func) {
	}

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
	}

	public static void blendFunc(int src, int dst) {
	}

	public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor, GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
	}

	public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
	}

	public static void blendEquation(int mode) {
	}

	public static void enableCull() {
	}

	public static void disableCull() {
	}

	public static void enablePolygonOffset() {
	}

	public static void disablePolygonOffset() {
	}

	public static void polygonOffset(float factor, float units) {
	}

	public static void enableScissor(int x, int y, int width, int height) {
	}

	public static void disableScissor() {
	}

	public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
	}

	public static void stencilMask(int mask) {
	}

	public static void stencilFunc(int func, int ref, int mask) {
	}

	public static void stencilOp(int sfail, int dpfail, int dppass) {
	}

	public static void clear(int mask, boolean onOsx) {
	}

	public static void clearColor(float r, float g, float b, float a) {
	}

	public static void clearDepth(double depth) {
	}

	public static void viewport(int x, int y, int width, int height) {
	}

	public static void lineWidth(float width) {
	}

	public static void texParameter(int target, int name, int value) {
		GlStateManager._texParameter(target, name, value);
	}

	public static void bindTexture(int texture) {
		GlStateManager._bindTexture(texture);
	}

	public static void activeTexture(int texture) {
		GlStateManager._activeTexture(texture);
	}

	public static void setShader(Supplier<ShaderInstance> supplier) {
		shader = supplier.get();
	}

	public static ShaderInstance getShader() {
		return shader;
	}

	/**
	 * The game asks its texture manager for the id; here the id is derived from the location's
	 * hash, kept positive and odd so it is never 0 (a hash of 4 gives 5), and null gives 0.
	 */
	public static void setShaderTexture(int unit, ResourceLocation texture) {
		if (unit >= 0 && unit < shaderTextures.length) {
			shaderTextureLocations[unit] = texture;
			shaderTextures[unit] = texture == null ? 0 : (texture.hashCode() & 0x7FFFFFFF) | 1;
		}
	}

	public static void setShaderTexture(int unit, int texture) {
		if (unit >= 0 && unit < shaderTextures.length) {
			shaderTextureLocations[unit] = null;
			shaderTextures[unit] = texture;
		}
	}

	public static int getShaderTexture(int unit) {
		return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
	}

	public static void setShaderColor(float r, float g, float b, float a) {
		shaderColor[0] = r;
		shaderColor[1] = g;
		shaderColor[2] = b;
		shaderColor[3] = a;
	}

	public static float[] getShaderColor() {
		return shaderColor;
	}

	public static void setShaderFogStart(float start) {
		shaderFogStart = start;
	}

	public static float getShaderFogStart() {
		return shaderFogStart;
	}

	public static void setShaderFogEnd(float end) {
		shaderFogEnd = end;
	}

	public static float getShaderFogEnd() {
		return shaderFogEnd;
	}

	public static void setShaderFogColor(float r, float g, float b, float a) {
		shaderFogColor[0] = r;
		shaderFogColor[1] = g;
		shaderFogColor[2] = b;
		shaderFogColor[3] = a;
	}

	public static float[] getShaderFogColor() {
		return shaderFogColor;
	}

	public static void setShaderFogShape(FogShape shape) {
		shaderFogShape = shape;
	}

	public static FogShape getShaderFogShape() {
		return shaderFogShape;
	}

	public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
		projectionMatrix = new Matrix4f(matrix);
		vertexSorting = sorting;
	}

	public static Matrix4f getProjectionMatrix() {
		return projectionMatrix;
	}

	public static VertexSorting getVertexSorting() {
		return vertexSorting;
	}

	public static void backupProjectionMatrix() {
		savedProjectionMatrix = projectionMatrix;
		savedVertexSorting = vertexSorting;
	}

	public static void restoreProjectionMatrix() {
		projectionMatrix = savedProjectionMatrix;
		vertexSorting = savedVertexSorting;
	}

	public static PoseStack getModelViewStack() {
		return modelViewStack;
	}

	public static Matrix4f getModelViewMatrix() {
		return modelViewMatrix;
	}

	public static void applyModelViewMatrix() {
		modelViewMatrix.set(modelViewStack.m_85850_().m_252922_());
	}

	public static Matrix4f getTextureMatrix() {
		return textureMatrix;
	}

	public static Matrix3f getInverseViewRotationMatrix() {
		return inverseViewRotationMatrix;
	}

	public static void setShaderLights(Vector3f first, Vector3f second) {
		shaderLightDirections[0] = first;
		shaderLightDirections[1] = second;
	}

	/**
	 * Leaves the shader's light uniforms untouched, where the game copies the stored light
	 * directions into them.
	 */
	public static void setupShaderLights(ShaderInstance shader) {
	}

	public static float getShaderGameTime() {
		return shaderGameTime;
	}

	public static float getShaderGlintAlpha() {
		return shaderGlintAlpha;
	}

	/** Runs the call at once: there is no separate render thread. */
	public static void recordRenderCall(RenderCall call) {
		call.m_83909_();
	}

	/**
	 * Always true, where the game compares the current thread with its render thread.
	 */
	public static boolean isOnRenderThread() {
		return true;
	}

	/**
	 * Never throws, as every thread counts as the render thread here.
	 */
	public static void assertOnRenderThread() {
	}

	public static void assertOnRenderThreadOrInit() {
	}

	public static void runAsFancy(Runnable runnable) {
		runnable.run();
	}

	/**
	 * Builds a new buffer on each call, where the game hands back one shared buffer per mode, so
	 * ids and index types are not kept between calls.
	 */
	public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
		return new AutoStorageIndexBuffer(mode.f_166946_);
	}

	public static final class AutoStorageIndexBuffer {
		private int name;
		private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;

		AutoStorageIndexBuffer(int vertexStride) {
		}

		/**
		 * Gets its id from _genTexture rather than a GL buffer and fills no index data; 65536
		 * needed indices picks INT, 65535 picks SHORT.
		 */
		public void m_221946_(int neededIndexCount) {
			type = neededIndexCount > 65535 ? VertexFormat.IndexType.INT : VertexFormat.IndexType.SHORT;
			if (name == 0) {
				name = GlStateManager._genTexture();
			}
		}

		public VertexFormat.IndexType m_157483_() {
			return type;
		}

	}
}
