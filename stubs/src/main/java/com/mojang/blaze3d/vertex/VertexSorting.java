// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
	VertexSorting f_276450_ = v -> new int[0];
	VertexSorting f_276633_ = v -> new int[0];

	static VertexSorting m_277071_(float x, float y, float z) {
		return v -> new int[0];
	}

	int[] m_276780_(Vector3f[] centroids);
}
