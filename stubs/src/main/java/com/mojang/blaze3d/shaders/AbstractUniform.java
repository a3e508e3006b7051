// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class AbstractUniform {
	public void m_5985_(float x) {
	}

	public void m_7971_(float x, float y) {
	}

	public void m_5889_(float x, float y, float z) {
	}

	public void m_5805_(float x, float y, float z, float w) {
	}

	public void m_142617_(int x) {
	}

	public void m_5941_(float[] values) {
	}

	public void m_5679_(Matrix4f matrix) {
	}

	public void m_200759_(Matrix3f matrix) {
	}

	public void set(float x) {
		m_5985_(x);
	}

	public void set(float x, float y, float z) {
		m_5889_(x, y, z);
	}
}
