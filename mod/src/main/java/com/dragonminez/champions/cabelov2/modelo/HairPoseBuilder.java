package com.dragonminez.champions.cabelov2.modelo;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds the resting pose of a strand from its shape. */
public final class HairPoseBuilder {
	private HairPoseBuilder() {
	}

	/**
	 * Fills {@code pose} with the strand in slot {@code index} of a face: the segments split the
	 * length with each one {@code lengthRatio} times the one before, thin from width/depth by the
	 * taper, and turn by the bend spread over the joints (plus the twist and segment overrides).
	 */
	public static void buildGeometry(HairStrand strand, CustomHair.HairFace face, int index, StrandPose pose) {
		int n = strand != null && strand.isVisible() ? strand.getSegments() : 0;
		pose.ensure(Math.max(1, n));
		pose.id = face.strandId(index);
		pose.segments = n;
		Vector3f base = CustomHair.getStrandBasePosition(face, index);
		if (strand == null) {
			pose.root.set(base).div(16f);
			pose.baseRotation.identity();
			return;
		}
		pose.root.set(base.x + strand.getOffsetX(), base.y + strand.getOffsetY(), base.z + strand.getOffsetZ()).div(16f);
		pose.baseRotation.identity().rotateZYX(rad(strand.getRotationZ()), rad(strand.getRotationY()), rad(strand.getRotationX()));
		if (n == 0) return;
		float ratio = strand.getLengthRatio();
		double weights = 0;
		for (int k = 0; k < n; k++) weights += Math.pow(ratio, k);
		float first = (float) (strand.getLength() / weights);
		int joints = Math.max(1, n - 1);
		float bx = rad(strand.getBendX()) / joints;
		float by = rad(strand.getBendY()) / joints;
		float bz = rad(strand.getBendZ()) / joints;
		float tw = rad(strand.getTwist()) / joints;
		int rootColor = HairColors.parse(strand.getColor());
		int tipColor = HairColors.parse(strand.getTipColor());
		Quaternionf current = new Quaternionf(pose.baseRotation);
		for (int k = 0; k < n; k++) {
			float t = n > 1 ? k / (float) (n - 1) : 0f;
			float thin = 1f - Math.max(0f, Math.min(1f, strand.getTaper())) * (float) Math.pow(t, Math.max(0.05f, strand.getTaperCurve()));
			HairSegmentOverride o = strand.getOverride(k);
			float ws = o != null ? o.getWidthScale() : 1f;
			float ds = o != null ? o.getDepthScale() : 1f;
			pose.lengths[k] = first * (float) Math.pow(ratio, k) / 16f;
			pose.widths[k] = Math.max(0.01f, strand.getWidth() * thin * ws) / 16f;
			pose.depths[k] = Math.max(0.01f, strand.getDepth() * thin * ds) / 16f;
			pose.localOffsets[k].set(0f);
			if (k > 0) current.rotateXYZ(bx, tw, bz).rotateY(by);
			Quaternionf rot = pose.restRotations[k].set(current);
			if (o != null) rot.rotateXYZ(rad(o.getRotationX()), rad(o.getRotationY()), rad(o.getRotationZ()));
			int c = o != null ? HairColors.parse(o.getColor()) : -1;
			if (c < 0) c = rootColor >= 0 && tipColor >= 0 ? HairColors.lerp(rootColor, tipColor, t) : rootColor;
			pose.colors[k] = c;
		}
	}

	private static float rad(float degrees) {
		return (float) Math.toRadians(degrees);
	}
}
