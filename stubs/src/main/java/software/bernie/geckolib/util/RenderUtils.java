// Stand-in for GeckoLib: moves a pose stack to a bone or cube (translation, rotation about the pivot, scale).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public final class RenderUtils {
	private RenderUtils() {
	}

	public static void translateMatrixToBone(PoseStack poseStack, CoreGeoBone bone) {
		poseStack.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
	}

	public static void rotateMatrixAroundBone(PoseStack poseStack, CoreGeoBone bone) {
		if (bone.getRotZ() != 0 || bone.getRotY() != 0 || bone.getRotX() != 0) {
			poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
		}
	}

	public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
		float x = (float) cube.rotation().f_82479_;
		float y = (float) cube.rotation().f_82480_;
		float z = (float) cube.rotation().f_82481_;
		if (x != 0 || y != 0 || z != 0) {
			poseStack.m_252781_(new Quaternionf().rotationZYX(z, y, x));
		}
	}

	public static void scaleMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
		poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
	}

	public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
		poseStack.m_252880_((float) cube.pivot().f_82479_ / 16f, (float) cube.pivot().f_82480_ / 16f,
				(float) cube.pivot().f_82481_ / 16f);
	}

	public static void translateToPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
		poseStack.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
	}

	public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
		poseStack.m_252880_(-(float) cube.pivot().f_82479_ / 16f, -(float) cube.pivot().f_82480_ / 16f,
				-(float) cube.pivot().f_82481_ / 16f);
	}

	public static void translateAwayFromPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
		poseStack.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
	}

	/** All the steps that put a pose stack on a bone: offset, pivot, rotation, scale, back from the pivot. */
	public static void prepMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
		translateMatrixToBone(poseStack, bone);
		translateToPivotPoint(poseStack, bone);
		rotateMatrixAroundBone(poseStack, bone);
		scaleMatrixForBone(poseStack, bone);
		translateAwayFromPivotPoint(poseStack, bone);
	}

	/** Turns a normal facing into a flat cube (one of zero size along its axis) the outward way. */
	public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
		if (normal.x() < 0 && (cube.size().f_82480_ == 0 || cube.size().f_82481_ == 0)) {
			normal.mul(-1, 1, 1);
		}
		if (normal.y() < 0 && (cube.size().f_82479_ == 0 || cube.size().f_82481_ == 0)) {
			normal.mul(1, -1, 1);
		}
		if (normal.z() < 0 && (cube.size().f_82479_ == 0 || cube.size().f_82480_ == 0)) {
			normal.mul(1, 1, -1);
		}
	}

	/** The client time in ticks (20 a second). */
	public static double getCurrentTick() {
		return System.nanoTime() / 1_000_000d / 50d;
	}
}
