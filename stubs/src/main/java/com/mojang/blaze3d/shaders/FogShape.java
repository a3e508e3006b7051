// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.shaders;

public enum FogShape {
	SPHERE(0), CYLINDER(1);

	private final int index;

	FogShape(int index) {
		this.index = index;
	}

	public int m_202324_() {
		return index;
	}
}
