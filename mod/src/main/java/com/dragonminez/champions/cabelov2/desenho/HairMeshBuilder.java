package com.dragonminez.champions.cabelov2.desenho;

import java.util.function.IntPredicate;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairColors;
import com.dragonminez.champions.cabelov2.modelo.StrandPose;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sends the strands of a {@link HairEntityState} as boxes, one per segment, to a vertex consumer.
 * Each face takes a step of the colour ramp: the underside -0.5, the sides 0 and 0.5, the top 1.
 */
public class HairMeshBuilder {
	/** Ramp offset of each box face: down, up, north, south, west, east. */
	private static final float[] FACE_STEP = {-0.5f, 1.0f, 0.5f, 0.5f, 0f, 0f};
	/** Corners of each box face (x, y, z in 0..1), counter-clockwise seen from outside. */
	private static final int[][][] FACES = {
			{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
			{{0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
			{{0, 1, 0}, {1, 1, 0}, {1, 0, 0}, {0, 0, 0}},
			{{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
			{{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 0}},
			{{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}}};
	private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

	private final HairColorRamp ramp = new HairColorRamp();
	private final float[] rgb = new float[3];
	private final Vector3f cursor = new Vector3f();
	private final Vector3f start = new Vector3f();
	private final Vector3f corner = new Vector3f();
	private final Vector3f normal = new Vector3f();
	private final Quaternionf rot = new Quaternionf();

	/**
	 * Emits the hair of {@code state}.
	 *
	 * @param simulated   use the state's sway (else the rest pose)
	 * @param colorFrom   hair colour (0xRRGGBB) of the style drawn from
	 * @param colorTo     hair colour of the style drawn to
	 * @param forceFrom   the first style's strands all take {@code colorFrom}, ignoring their own colours
	 * @param forceTo     the same for the second style
	 * @param full        draw the ends of every segment (else only the strand's tip and root)
	 * @param strandFilter the slots (flat index) to draw; null: all
	 * @param tintFrom    r, g, b multipliers of the first style's colour; null: none
	 * @param tintTo      the same for the second style
	 */
	public void emit(VertexConsumer vc, Matrix4f pose, Matrix3f normalMatrix, HairEntityState state, boolean simulated,
			int colorFrom, int colorTo, boolean forceFrom, boolean forceTo, int light, int overlay, float alpha, boolean full,
			IntPredicate strandFilter, float[] tintFrom, float[] tintTo) {
		if (vc == null || state == null) return;
		int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
		float k = state.blend();
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			for (int i = 0; i < face.maxStrands; i++) {
				int flat = HairEntityState.flatIndex(face, i);
				if (!state.isPresent(flat) || (strandFilter != null && !strandFilter.test(flat))) continue;
				StrandPose p = state.pose(flat);
				cursor.set(p.root);
				for (int s = 0; s < p.segments; s++) {
					p.baseRotation.transform(start.set(p.localOffsets[s])).add(cursor);
					rot.set(state.rotation(flat, s, simulated));
					int own0 = state.ownColor(flat, s, false);
					int own1 = state.ownColor(flat, s, true);
					int c0 = tint(forceFrom || own0 < 0 ? colorFrom : own0, tintFrom);
					int c1 = tint(forceTo || own1 < 0 ? colorTo : own1, tintTo);
					int c = HairColors.lerp(c0, c1, k);
					box(vc, pose, normalMatrix, start, rot, p.widths[s], p.lengths[s], p.depths[s], c, a, light, overlay,
							full || s == 0, full || s == p.segments - 1);
					rot.transform(cursor.set(0f, p.lengths[s], 0f)).add(start);
				}
			}
		}
	}

	private static int tint(int rgb, float[] tint) {
		if (tint == null || tint.length < 3) return rgb;
		int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * tint[0]));
		int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * tint[1]));
		int b = Math.min(255, Math.round((rgb & 0xFF) * tint[2]));
		return (r << 16) | (g << 8) | b;
	}

	/** A box w x l x d whose root-face centre is at {@code origin}, growing along the turned +y. */
	private void box(VertexConsumer vc, Matrix4f pose, Matrix3f nm, Vector3f origin, Quaternionf r, float w, float l,
			float d, int color, int alpha, int light, int overlay, boolean rootCap, boolean tipCap) {
		int base = ramp.resolve(color);
		for (int f = 0; f < 6; f++) {
			if (f == 0 && !rootCap) continue;
			if (f == 1 && !tipCap) continue;
			ramp.sample(base, FACE_STEP[f], rgb, 0);
			int cr = Math.round(rgb[0] * 255f), cg = Math.round(rgb[1] * 255f), cb = Math.round(rgb[2] * 255f);
			r.transform(normal.set(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]));
			nm.transform(normal);
			for (int[] v : FACES[f]) {
				corner.set((v[0] - 0.5f) * w, v[1] * l, (v[2] - 0.5f) * d);
				r.transform(corner).add(origin);
				pose.transformPosition(corner);
				vc.m_5483_(corner.x, corner.y, corner.z);
				vc.m_6122_(cr, cg, cb, alpha);
				vc.m_7421_(v[0], v[1]);
				vc.m_7122_(overlay & 0xFFFF, (overlay >> 16) & 0xFFFF);
				vc.m_7120_(light & 0xFFFF, (light >> 16) & 0xFFFF);
				vc.m_5601_(normal.x, normal.y, normal.z);
				vc.m_5752_();
			}
		}
	}
}
