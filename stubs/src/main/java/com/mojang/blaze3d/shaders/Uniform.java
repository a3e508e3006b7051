// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** A shader uniform: keeps the last values set on it. */
public class Uniform extends AbstractUniform implements AutoCloseable {
	private final String name;
	private final int type;
	private final float[] floats;
	private final int[] ints;

	public Uniform(String name, int type, int count) {
		this.name = name;
		this.type = type;
		this.floats = new float[Math.max(1, count)];
		this.ints = new int[Math.max(1, count)];
	}

	public String getName() {
		return name;
	}

	private void put(float... v) {
		System.arraycopy(v, 0, floats, 0, Math.min(v.length, floats.length));
	}

	@Override
	public void m_5985_(float x) {
		put(x);
	}

	@Override
	public void m_7971_(float x, float y) {
		put(x, y);
	}

	@Override
	public void m_5889_(float x, float y, float z) {
		put(x, y, z);
	}

	@Override
	public void m_5805_(float x, float y, float z, float w) {
		put(x, y, z, w);
	}

	@Override
	public void m_142617_(int x) {
		ints[0] = x;
	}

	@Override
	public void m_5941_(float[] values) {
		put(values);
	}

	@Override
	public void m_5679_(Matrix4f matrix) {
		float[] v = new float[16];
		matrix.get(v);
		put(v);
	}

	/**
	 * Sends nothing to GL: the values only stay in the arrays.
	 */
	public void m_85633_() {
	}

	@Override
	public void close() {
	}
}
