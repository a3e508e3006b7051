// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.add(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void m_85837_(double x, double y, double z) {
		m_252880_((float) x, (float) y, (float) z);
	}

	public void m_252880_(float x, float y, float z) {
		poses.getLast().pose.translate(x, y, z);
	}

	public void translate(double x, double y, double z) {
		m_85837_(x, y, z);
	}

	public void translate(float x, float y, float z) {
		m_252880_(x, y, z);
	}

	public void m_85841_(float x, float y, float z) {
		Pose last = poses.getLast();
		last.pose.scale(x, y, z);
		if (x == y && y == z) {
			if (x < 0.0F) {
				last.normal.scale(-1.0F);
			}
			return;
		}
		float ix = 1.0F / x;
		float iy = 1.0F / y;
		float iz = 1.0F / z;
		float k = (float) Math.cbrt(ix * iy * iz);
		last.normal.scale(k * ix, k * iy, k * iz);
	}

	public void scale(float x, float y, float z) {
		m_85841_(x, y, z);
	}

	public void m_252781_(Quaternionf rotation) {
		Pose last = poses.getLast();
		last.pose.rotate(rotation);
		last.normal.rotate(rotation);
	}

	public void mulPose(Quaternionf rotation) {
		m_252781_(rotation);
	}

	public void m_252931_(Matrix4f matrix) {
		poses.getLast().pose.mul(matrix);
	}

	public void m_85836_() {
		Pose last = poses.getLast();
		poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
	}

	public void pushPose() {
		m_85836_();
	}

	public void m_85849_() {
		poses.removeLast();
	}

	public void popPose() {
		m_85849_();
	}

	public Pose m_85850_() {
		return poses.getLast();
	}

	public Pose last() {
		return m_85850_();
	}

	public boolean m_85851_() {
		return poses.size() == 1;
	}

	public boolean clear() {
		return m_85851_();
	}

	public void m_166856_() {
		Pose last = poses.getLast();
		last.pose.identity();
		last.normal.identity();
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f m_252922_() {
			return pose;
		}

		public Matrix3f m_252943_() {
			return normal;
		}

		public Matrix4f pose() {
			return pose;
		}

		public Matrix3f normal() {
			return normal;
		}
	}
}
