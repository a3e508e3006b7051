package com.dragonminez.champions.cabelov2.modelo;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The resting pose of one strand, in head units (1 = 16 pixels): the root, the root's turn, and per
 * segment its length, thickness, the offset of its start from the end of the one before (in the
 * root's frame) and its own turn. Reused from strand to strand: {@link #ensure(int)} grows the arrays.
 */
public class StrandPose {
	/** Slot id of the strand (face ordinal times 100 plus slot). */
	public int id;
	public int segments;
	public final Vector3f root = new Vector3f();
	public final Quaternionf baseRotation = new Quaternionf();
	public float[] lengths = new float[0];
	public float[] widths = new float[0];
	public float[] depths = new float[0];
	public Vector3f[] localOffsets = new Vector3f[0];
	public Quaternionf[] restRotations = new Quaternionf[0];
	/** Colour of each segment (0xRRGGBB), or -1 for the hair's colour. */
	public int[] colors = new int[0];

	/** Makes room for {@code n} segments. */
	public void ensure(int n) {
		if (lengths.length >= n) return;
		lengths = new float[n];
		widths = new float[n];
		depths = new float[n];
		colors = new int[n];
		localOffsets = new Vector3f[n];
		restRotations = new Quaternionf[n];
		for (int i = 0; i < n; i++) {
			localOffsets[i] = new Vector3f();
			restRotations[i] = new Quaternionf();
		}
	}
}
