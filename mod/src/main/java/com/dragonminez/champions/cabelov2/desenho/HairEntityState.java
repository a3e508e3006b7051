package com.dragonminez.champions.cabelov2.desenho;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairPoseBuilder;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.modelo.StrandPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The hair of one entity as it is drawn: the pose of every strand slot, blended between two styles
 * (a transformation's crossfade), and the sway each strand has from the entity's movement.
 */
public class HairEntityState {
	/** Number of strand slots over all faces. */
	public static final int TOTAL;
	private static final int[] FACE_START = new int[CustomHair.HairFace.values().length];

	static {
		int n = 0;
		for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
			FACE_START[f.ordinal()] = n;
			n += f.maxStrands;
		}
		TOTAL = n;
	}

	/** Index of slot {@code index} of a face among all slots. */
	public static int flatIndex(CustomHair.HairFace face, int index) {
		return FACE_START[face.ordinal()] + index;
	}

	private final StrandPose[] poses = new StrandPose[TOTAL];
	private final boolean[] present = new boolean[TOTAL];
	/** Own colour of each segment in the style drawn from and the one drawn to (-1: the hair's). */
	private final int[][] colorsFrom = new int[TOTAL][];
	private final int[][] colorsTo = new int[TOTAL][];
	private float blend;
	private HairStyleSlot slotFrom = HairStyleSlot.BASE;
	private HairStyleSlot slotTo = HairStyleSlot.BASE;
	private final HairColliders colliders = new HairColliders();

	// sway of each strand: angles (radians) about x and z of the head, and their speeds
	private final float[] swayX = new float[TOTAL];
	private final float[] swayZ = new float[TOTAL];
	private final float[] speedX = new float[TOTAL];
	private final float[] speedZ = new float[TOTAL];
	private boolean simulating;
	private long lastNanos;
	private double lastX;
	private double lastY;
	private double lastZ;
	private final StrandPose poseA = new StrandPose();
	private final StrandPose poseB = new StrandPose();
	private final Quaternionf tmpQ = new Quaternionf();
	private final Vector3f tmpV = new Vector3f();
	private final Vector3f tmpW = new Vector3f();
	private final Vector3f move = new Vector3f();

	public HairEntityState() {
		for (int i = 0; i < TOTAL; i++) poses[i] = new StrandPose();
	}

	/**
	 * Rebuilds every strand's pose, {@code k} of the way from style {@code from} to style {@code to}:
	 * a strand only one of them has grows from (or shrinks to) nothing at its root.
	 */
	public void updatePoses(CustomHair from, CustomHair to, float k, HairStyleSlot fromSlot, HairStyleSlot toSlot) {
		blend = Math.max(0f, Math.min(1f, k));
		slotFrom = fromSlot;
		slotTo = toSlot;
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			for (int i = 0; i < face.maxStrands; i++) {
				int flat = flatIndex(face, i);
				HairStrand a = from != null ? from.getStrand(face, i) : null;
				HairStrand b = to != null ? to.getStrand(face, i) : null;
				boolean va = a != null && a.isVisible() && blend < 1f;
				boolean vb = b != null && b.isVisible() && blend > 0f;
				present[flat] = va || vb;
				StrandPose p = poses[flat];
				if (!present[flat]) {
					p.segments = 0;
					continue;
				}
				HairPoseBuilder.buildGeometry(va ? a : null, face, i, poseA);
				HairPoseBuilder.buildGeometry(vb ? b : null, face, i, poseB);
				blendPoses(poseA, va, poseB, vb, blend, p);
				colorsFrom[flat] = copyColors(poseA, va, p.segments);
				colorsTo[flat] = copyColors(poseB, vb, p.segments);
			}
		}
	}

	private static int[] copyColors(StrandPose src, boolean visible, int n) {
		int[] c = new int[n];
		for (int s = 0; s < n; s++) c[s] = visible && s < src.segments ? src.colors[s] : -1;
		return c;
	}

	private static void blendPoses(StrandPose a, boolean va, StrandPose b, boolean vb, float k, StrandPose out) {
		int n = Math.max(va ? a.segments : 0, vb ? b.segments : 0);
		out.ensure(n);
		out.id = va ? a.id : b.id;
		out.segments = n;
		StrandPose shapeA = va ? a : b;
		StrandPose shapeB = vb ? b : a;
		out.root.set(shapeA.root).lerp(shapeB.root, k);
		shapeA.baseRotation.slerp(shapeB.baseRotation, k, out.baseRotation);
		for (int s = 0; s < n; s++) {
			float la = va && s < a.segments ? a.lengths[s] : 0f;
			float lb = vb && s < b.segments ? b.lengths[s] : 0f;
			int sa = Math.min(s, Math.max(0, shapeA.segments - 1));
			int sb = Math.min(s, Math.max(0, shapeB.segments - 1));
			out.lengths[s] = la + (lb - la) * k;
			out.widths[s] = shapeA.widths[sa] + (shapeB.widths[sb] - shapeA.widths[sa]) * k;
			out.depths[s] = shapeA.depths[sa] + (shapeB.depths[sb] - shapeA.depths[sa]) * k;
			out.localOffsets[s].set(shapeA.localOffsets[sa]).lerp(shapeB.localOffsets[sb], k);
			shapeA.restRotations[sa].slerp(shapeB.restRotations[sb], k, out.restRotations[s]);
			out.colors[s] = -1;
		}
	}

	public boolean isPresent(int flat) {
		return flat >= 0 && flat < TOTAL && present[flat] && poses[flat].segments > 0;
	}

	/** The pose of a slot (the state's own: changes to it last until the next update). */
	public StrandPose pose(int flat) {
		return poses[flat];
	}

	/** How far the drawing is from the first style to the second. */
	public float blend() {
		return blend;
	}

	/** The own colour of segment {@code s} of a slot in the first (or second) style, or -1. */
	public int ownColor(int flat, int s, boolean to) {
		int[] c = to ? colorsTo[flat] : colorsFrom[flat];
		return c != null && s >= 0 && s < c.length ? c[s] : -1;
	}

	public HairColliders colliders() {
		return colliders;
	}

	/** Drops the sway: the next simulation starts from rest. */
	public void invalidateSimulation() {
		simulating = false;
		java.util.Arrays.fill(swayX, 0f);
		java.util.Arrays.fill(swayZ, 0f);
		java.util.Arrays.fill(speedX, 0f);
		java.util.Arrays.fill(speedZ, 0f);
	}

	/**
	 * Moves the sway on by the time since the last call: each strand springs back to rest, is pushed
	 * against the entity's movement ({@code x, y, z}: its position), lifted by the aura and shaken by a
	 * charge; tips are kept out of the head and body. {@code toRoot} takes the hair's space to the
	 * model root; {@code steps} sub-steps (4 full, 1 reduced).
	 */
	public void simulate(Matrix4f toRoot, double x, double y, double z, long nanos, float charge, float aura, int steps) {
		if (!simulating) {
			simulating = true;
			lastNanos = nanos;
			lastX = x;
			lastY = y;
			lastZ = z;
			return;
		}
		float dt = Math.max(0f, Math.min(0.1f, (nanos - lastNanos) / 1.0e9f));
		lastNanos = nanos;
		float mx = (float) (x - lastX), my = (float) (y - lastY), mz = (float) (z - lastZ);
		lastX = x;
		lastY = y;
		lastZ = z;
		if (dt <= 0f || steps <= 0) return;
		// movement seen from the hair (rotation only)
		toRoot.invert(new Matrix4f()).transformDirection(move.set(mx, my, mz));
		float h = dt / steps;
		float push = 6f / Math.max(dt, 1.0e-3f);
		float time = (nanos % 10_000_000_000L) / 1.0e9f;
		for (int flat = 0; flat < TOTAL; flat++) {
			if (!isPresent(flat)) continue;
			float shake = charge > 0f ? (float) Math.sin(time * 40f + flat * 1.7f) * charge * 0.5f : 0f;
			for (int s = 0; s < steps; s++) {
				float ax = -40f * swayX[flat] - 6f * speedX[flat] + move.z * push - aura * 0.6f + shake;
				float az = -40f * swayZ[flat] - 6f * speedZ[flat] - move.x * push + shake;
				speedX[flat] += ax * h;
				speedZ[flat] += az * h;
				swayX[flat] = clamp(swayX[flat] + speedX[flat] * h);
				swayZ[flat] = clamp(swayZ[flat] + speedZ[flat] * h);
			}
			// a tip inside the head or body: halve the sway and stop it
			StrandPose p = poses[flat];
			tmpW.set(p.root);
			for (int s = 0; s < p.segments; s++) tmpW.add(rotation(flat, s, true).transform(tmpV.set(0f, p.lengths[s], 0f)));
			toRoot.transformPosition(tmpW);
			if (colliders.push(tmpW)) {
				swayX[flat] *= 0.5f;
				swayZ[flat] *= 0.5f;
				speedX[flat] = 0f;
				speedZ[flat] = 0f;
			}
		}
	}

	private static float clamp(float angle) {
		return Math.max(-0.9f, Math.min(0.9f, angle));
	}

	/**
	 * The turn of segment {@code s} of a slot: its rest turn, and with {@code simulated} the strand's
	 * sway, growing along the strand. Valid until the next call.
	 */
	public Quaternionf rotation(int flat, int s, boolean simulated) {
		StrandPose p = poses[flat];
		if (!simulated || !simulating) return tmpQ.set(p.restRotations[s]);
		float w = (s + 1f) / Math.max(1, p.segments);
		return tmpQ.identity().rotateXYZ(swayX[flat] * w, 0f, swayZ[flat] * w).mul(p.restRotations[s]);
	}
}
