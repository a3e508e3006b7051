package com.dragonminez.champions.cabelov2.desenho;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * The boxes hair keeps out of: the head and the body, each a box (min x, y, z, max x, y, z in the
 * bone's space) with the matrix from that space to the model root.
 */
public class HairColliders {
	private final Matrix4f headToRoot = new Matrix4f();
	private final Matrix4f rootToHead = new Matrix4f();
	private final Matrix4f bodyToRoot = new Matrix4f();
	private final Matrix4f rootToBody = new Matrix4f();
	private float[] head;
	private float[] body;
	private final Vector3f tmp = new Vector3f();

	/** The box around every cube of a bone, or null when it has none. */
	public static float[] boundsOf(GeoBone bone) {
		if (bone == null) return null;
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		boolean any = false;
		for (GeoCube cube : bone.getCubes()) {
			if (cube == null || cube.quads() == null) continue;
			for (GeoQuad quad : cube.quads()) {
				if (quad == null || quad.vertices() == null) continue;
				for (GeoVertex v : quad.vertices()) {
					if (v == null || v.position() == null) continue;
					Vector3f p = v.position();
					b[0] = Math.min(b[0], p.x);
					b[1] = Math.min(b[1], p.y);
					b[2] = Math.min(b[2], p.z);
					b[3] = Math.max(b[3], p.x);
					b[4] = Math.max(b[4], p.y);
					b[5] = Math.max(b[5], p.z);
					any = true;
				}
			}
		}
		return any ? b : null;
	}

	/** The head box (null: none) and the matrix from the head bone to the model root. */
	public void setHead(Matrix4f toRoot, float[] bounds) {
		head = bounds;
		headToRoot.set(toRoot);
		headToRoot.invert(rootToHead);
	}

	public void setBody(Matrix4f toRoot, float[] bounds) {
		body = bounds;
		bodyToRoot.set(toRoot);
		bodyToRoot.invert(rootToBody);
	}

	/** Moves a point (model root space) out of the head and body boxes; true when it moved. */
	public boolean push(Vector3f point) {
		boolean moved = pushOut(point, head, rootToHead, headToRoot);
		return pushOut(point, body, rootToBody, bodyToRoot) || moved;
	}

	private boolean pushOut(Vector3f point, float[] box, Matrix4f in, Matrix4f out) {
		if (box == null) return false;
		in.transformPosition(point, tmp);
		if (tmp.x <= box[0] || tmp.x >= box[3] || tmp.y <= box[1] || tmp.y >= box[4] || tmp.z <= box[2] || tmp.z >= box[5])
			return false;
		// out through the nearest side
		float[] d = {tmp.x - box[0], box[3] - tmp.x, tmp.y - box[1], box[4] - tmp.y, tmp.z - box[2], box[5] - tmp.z};
		int best = 0;
		for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
		switch (best) {
			case 0 -> tmp.x = box[0];
			case 1 -> tmp.x = box[3];
			case 2 -> tmp.y = box[1];
			case 3 -> tmp.y = box[4];
			case 4 -> tmp.z = box[2];
			default -> tmp.z = box[5];
		}
		out.transformPosition(tmp, point);
		return true;
	}
}
