// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

/** The view frustum: everything counts as visible. */
public class Frustum {
	public Frustum(Matrix4f frustum, Matrix4f projection) {
	}

	public void m_113002_(double x, double y, double z) {
	}

	public void prepare(double x, double y, double z) {
		m_113002_(x, y, z);
	}

	public boolean m_113029_(AABB box) {
		return true;
	}
}
