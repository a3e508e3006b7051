// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The game declares the per-element methods abstract; here they default to returning this, so an
 * implementer that overrides none drops every value.
 */
public interface VertexConsumer {
	default VertexConsumer m_5483_(double x, double y, double z) {
		return this;
	}

	default VertexConsumer m_6122_(int r, int g, int b, int a) {
		return this;
	}

	default VertexConsumer m_7421_(float u, float v) {
		return this;
	}

	default VertexConsumer m_7122_(int u, int v) {
		return this;
	}

	default VertexConsumer m_7120_(int u, int v) {
		return this;
	}

	default VertexConsumer m_5601_(float x, float y, float z) {
		return this;
	}

	default void m_5752_() {
	}

	default void m_7404_(int r, int g, int b, int a) {
	}

	default void m_141991_() {
	}

	default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		m_5483_(x, y, z);
		m_85950_(r, g, b, a);
		m_7421_(u, v);
		m_86008_(overlay);
		m_85969_(light);
		m_5601_(nx, ny, nz);
		m_5752_();
	}

	default VertexConsumer m_85950_(float r, float g, float b, float a) {
		return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
	}

	default VertexConsumer m_193479_(int argb) {
		return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
	}

	default VertexConsumer m_85969_(int packed) {
		return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	default VertexConsumer m_86008_(int packed) {
		return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
		Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
		return m_5483_(v.x(), v.y(), v.z());
	}

	default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
		Vector3f v = matrix.transform(x, y, z, new Vector3f());
		return m_5601_(v.x(), v.y(), v.z());
	}

	default VertexConsumer vertex(double x, double y, double z) {
		return m_5483_(x, y, z);
	}

	default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
		return m_252986_(matrix, x, y, z);
	}

	default VertexConsumer color(int r, int g, int b, int a) {
		return m_6122_(r, g, b, a);
	}

	default VertexConsumer color(float r, float g, float b, float a) {
		return m_85950_(r, g, b, a);
	}

	default VertexConsumer color(int argb) {
		return m_193479_(argb);
	}

	default VertexConsumer uv(float u, float v) {
		return m_7421_(u, v);
	}

	default void endVertex() {
		m_5752_();
	}

	default void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
	}
}
