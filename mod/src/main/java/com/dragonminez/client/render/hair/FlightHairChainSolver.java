/*
 * Computes the per-frame pose of one hair strand during flight. It builds the authored segment
 * points and swings them toward the wind, more so for long strands with many segments. It then
 * eases them toward points cached from earlier frames and walks the segments from the root through
 * collision constraints. StrandState carries that cache and each segment's direction and contact
 * across calls, so each strand should keep passing the same state object. The cache is cleared
 * when the segment count or the style signature changes. The result is a StrandPose giving each
 * segment's start, direction, orientation and length.
 */
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FlightHairChainSolver {
	/**
	 * Squared length below which a vector counts as zero and is replaced by a fallback before
	 * normalizing, which avoids normalizing a zero vector.
	 */
	private static final float MIN_DIRECTION_SQR = 1.0E-6F;
	/**
	 * Fraction of the full trail-to-wind rotation reached when the aerodynamic blend is 1;
	 * rotateAuthoredPose slerps by 0.84 times the blend.
	 */
	private static final float SHARED_WAKE_ROTATION = 0.84F;
	/**
	 * Length and segment-count ramps used by aerodynamicInfluence; the wake influence builds up
	 * between these bounds.
	 */
	private static final float SHORT_HAIR_MAX_LENGTH = 4.0F;
	private static final float FULL_WAKE_LENGTH = 9.0F;
	private static final float SHORT_HAIR_MAX_SEGMENTS = 2.0F;
	private static final float FULL_WAKE_SEGMENTS = 5.0F;

	private FlightHairChainSolver() {
	}

	/**
	 * Overload that supplies an identity head-to-parent rotation to the collision frame.
	 */
	static StrandPose solve(Vector3f root, CustomHair.HairFace face, int strandId,
			float rootX, float rootY, float rootZ, float curveX, float curveY, float curveZ,
			float width, float height, float depth, float scaleX, float scaleY, float scaleZ,
			float stretchFactor, int segmentCount, float sizeDecay, float fastFactor, float physicsLod,
			float time, float vanillaSwaySpeed, float vanillaSwayAmount, float inertiaCurveX, float inertiaCurveZ,
			Vector3f hairstyleAxis, Vector3f stableWind, float deltaSeconds, StrandState state) {
		return solve(root, face, strandId, rootX, rootY, rootZ, curveX, curveY, curveZ, width, height,
				depth, scaleX, scaleY, scaleZ, stretchFactor, segmentCount, sizeDecay, fastFactor, physicsLod,
				time, vanillaSwaySpeed, vanillaSwayAmount, inertiaCurveX, inertiaCurveZ, hairstyleAxis, stableWind,
				deltaSeconds, new Quaternionf(), state);
	}

	static StrandPose solve(Vector3f root, CustomHair.HairFace face, int strandId,
			float rootX, float rootY, float rootZ, float curveX, float curveY, float curveZ,
			float width, float height, float depth, float scaleX, float scaleY, float scaleZ,
			float stretchFactor, int segmentCount, float sizeDecay, float fastFactor, float physicsLod,
			float time, float vanillaSwaySpeed, float vanillaSwayAmount, float inertiaCurveX, float inertiaCurveZ,
			Vector3f hairstyleAxis, Vector3f stableWind, float deltaSeconds, Quaternionf headToParentRotation,
			StrandState state) {
		// A zero or negative segment count is raised to 1. ensureSize runs before prepareStyle
		// because a resize clears styleInitialized, so freshly allocated arrays adopt the new
		// signature instead of being zeroed again.
		int count = Math.max(1, segmentCount);
		state.ensureSize(count);
		// A changed style resets the cached simulation state
		state.prepareStyle(styleSignature(face, strandId, count, curveX, curveY, curveZ,
				width, height, depth, scaleX, scaleY, scaleZ, stretchFactor, sizeDecay));

		float fast = Mth.m_14036_(fastFactor, 0.0F, 1.0F);
		float lod = Mth.m_14036_(physicsLod, 0.0F, 1.0F);
		HairFlightPhysics.CollisionFrame collisionFrame = HairFlightPhysics.collisionFrame(face, headToParentRotation);
		Vector3f wind = new Vector3f(stableWind);
		// With no usable wind, +Z is used so the wind rotation below stays defined.
		if (wind.lengthSquared() < MIN_DIRECTION_SQR) wind.set(0.0F, 0.0F, 1.0F);
		wind.normalize();

		HairStrandPose.AuthoredPose pose = HairStrandPose.authored(count, strandId, rootX, rootY,
				rootZ, curveX, curveY, curveZ, lod, time, vanillaSwaySpeed, vanillaSwayAmount, inertiaCurveX,
				inertiaCurveZ);
		Vector3f[] directions = pose.directions();
		Vector3f trailAxis = new Vector3f(hairstyleAxis);
		if (trailAxis.lengthSquared() < MIN_DIRECTION_SQR) trailAxis.set(0.0F, 0.0F, 1.0F);
		trailAxis.normalize();
		// Rotation that carries the hairstyle's trail axis onto the wind direction, applied to the
		// whole authored shape.
		Quaternionf windRotation = new Quaternionf().rotationTo(trailAxis, wind);
		Vector3f[] starts = new Vector3f[count];
		Vector3f[] outputDirections = new Vector3f[count];
		Quaternionf[] orientations = new Quaternionf[count];
		float[] lengths = new float[count];
		Vector3f current = new Vector3f(root);
		float sizeScale = 1.0F;
		float dt = Mth.m_14036_(deltaSeconds, 1.0F / 240.0F, 0.1F);
		// Length of the first segment, with a floor of 0.05 so a flat or zero-scaled strand still
		// has extent.
		float baseLength = Math.max(0.05F, height * stretchFactor * scaleY);
		float totalLength = geometricLength(baseLength, sizeDecay, count);
		float aerodynamicBlend = aerodynamicInfluence(totalLength, count);
		float[] segmentLengths = segmentLengths(baseLength, sizeDecay, count);
		Vector3f[] authoredPoints = HairStrandPose.points(root, directions, segmentLengths);
		Vector3f[] desiredPoints;
		// When the strand is too short or has too few segments for any wake, the authored points
		// are used as-is and no relaxation runs, so state.points is only written by commitPoint.
		if (aerodynamicBlend <= 1.0E-4F) {
			desiredPoints = copyPoints(authoredPoints);
		} else {
			Vector3f[] fastPoints = rotateAuthoredPose(root, authoredPoints, windRotation, aerodynamicBlend);
			Vector3f[] blendedPoints = blendPoints(authoredPoints, fastPoints, fast);
			desiredPoints = relaxTowardsCanonical(blendedPoints, segmentLengths, root, dt, lod, state);
		}
		// Point 0 is always the root, so the relaxation and the chain both start from the current
		// root.
		state.commitPoint(0, root);
		for (int i = 0; i < count; i++) {
			// The direction is aimed from the actual end of the previous segment, which collision
			// may have moved, toward the next desired point. This lets a push on one segment carry
			// down the rest of the chain.
			Vector3f desiredDirection = new Vector3f(desiredPoints[i + 1]).sub(current);
			// When the current end already coincides with the target, the authored direction for
			// this segment is used instead.
			if (desiredDirection.lengthSquared() < MIN_DIRECTION_SQR) desiredDirection.set(directions[i]);
			desiredDirection.normalize();
			if (!state.initialized[i]) {
				state.directions[i].set(directions[i]);
				state.initialized[i] = true;
			}
			Vector3f smoothedDirection = new Vector3f(desiredDirection);
			float length = segmentLengths[i];
			// Collision radius is the larger cross-section scaled down the strand plus a share of
			// the length. For example, width 2, depth 1, unit scales, first segment and length 4
			// give 2*0.4 + 4*0.055 = 1.02.
			float radius = Math.max(width * scaleX, depth * scaleZ) * sizeScale * 0.4F + length * 0.055F;
			HairFlightPhysics.SegmentConstraint constraint;
			// At near-zero physics LOD, collision is skipped: the segment ends at full length
			// along the desired direction with no contact and a zero normal.
			if (lod <= 0.01F) {
				Vector3f contactEnd = new Vector3f(current).fma(length, smoothedDirection);
				constraint = new HairFlightPhysics.SegmentConstraint(contactEnd, new Vector3f(smoothedDirection), new Vector3f(), false);
			} else {
				constraint = HairFlightPhysics.constrainSegment(current, smoothedDirection, length, face, radius,
						state.contacts[i], state.contactNormals[i], lod, collisionFrame);
			}
			starts[i] = new Vector3f(current);
			outputDirections[i] = new Vector3f(constraint.direction());
			orientations[i] = preserveAuthoredTwist(pose.orientations()[i], directions[i], constraint.direction());
			lengths[i] = length;
			state.directions[i].set(constraint.direction());
			state.contacts[i] = constraint.contact();
			state.contactNormals[i].set(constraint.normal());
			current.set(constraint.end());
			state.commitPoint(i + 1, current);
			// Shrinks the radius term for later segments by the same decay as their lengths.
			sizeScale *= sizeDecay;
		}
		state.lastSeenNanos = System.nanoTime();
		return new StrandPose(starts, outputDirections, orientations, lengths, pose.segmentCurveX(), pose.segmentCurveZ());
	}

	private static float geometricLength(float baseLength, float sizeDecay, int segments) {
		// Sum of a geometric series of segment lengths. For example, base 2, decay 0.5 and 3
		// segments give 2*(1-0.125)/0.5 = 3.5. With decay near 1 it is simply base times count.
		// This ignores the 0.05 floor applied in segmentLengths.
		if (segments <= 1 || Math.abs(1.0F - sizeDecay) < 1.0E-5F) return baseLength * segments;
		return baseLength * (1.0F - (float) Math.pow(sizeDecay, segments)) / (1.0F - sizeDecay);
	}

	private static float[] segmentLengths(float baseLength, float sizeDecay, int segments) {
		float[] lengths = new float[segments];
		float segmentScale = 1.0F;
		for (int i = 0; i < segments; i++) {
			// Each segment is the previous one times sizeDecay, never shorter than 0.05.
			lengths[i] = Math.max(0.05F, baseLength * segmentScale);
			segmentScale *= sizeDecay;
		}
		return lengths;
	}

	/**
	 * Product of two smoothstep ramps, so both length and segment count must be large for a full
	 * wake. For example, length 6.5 gives (6.5-4)/5 = 0.5, which smooths to 0.5. Four segments
	 * give (4-2)/3 ≈ 0.667, which smooths to ≈ 0.741. The result is ≈ 0.37.
	 */
	static float aerodynamicInfluence(float totalLength, int segments) {
		float lengthInfluence = smoothStep(Mth.m_14036_((totalLength - SHORT_HAIR_MAX_LENGTH)
				/ (FULL_WAKE_LENGTH - SHORT_HAIR_MAX_LENGTH), 0.0F, 1.0F));
		float segmentInfluence = smoothStep(Mth.m_14036_((segments - SHORT_HAIR_MAX_SEGMENTS)
				/ (FULL_WAKE_SEGMENTS - SHORT_HAIR_MAX_SEGMENTS), 0.0F, 1.0F));
		return lengthInfluence * segmentInfluence;
	}

	private static Vector3f[] copyPoints(Vector3f[] points) {
		Vector3f[] copy = new Vector3f[points.length];
		Arrays.setAll(copy, index -> new Vector3f(points[index]));
		return copy;
	}

	private static int styleSignature(CustomHair.HairFace face, int strandId, int segments, float curveX,
			float curveY, float curveZ, float width,
			float height, float depth, float scaleX, float scaleY, float scaleZ, float stretchFactor, float sizeDecay) {
		// Hash-style combination of every input that shapes the strand. Floats enter by their bit
		// patterns, so any exact change, including 0.0 versus -0.0, counts as a new style.
		int signature = 17;
		signature = 31 * signature + face.ordinal();
		signature = 31 * signature + strandId;
		signature = 31 * signature + segments;
		signature = mix(signature, curveX);
		signature = mix(signature, curveY);
		signature = mix(signature, curveZ);
		signature = mix(signature, width);
		signature = mix(signature, height);
		signature = mix(signature, depth);
		signature = mix(signature, scaleX);
		signature = mix(signature, scaleY);
		signature = mix(signature, scaleZ);
		signature = mix(signature, stretchFactor);
		return mix(signature, sizeDecay);
	}

	private static int mix(int signature, float value) {
		return 31 * signature + Float.floatToIntBits(value);
	}

	private static Vector3f[] rotateAuthoredPose(Vector3f root, Vector3f[] authoredPoints, Quaternionf windRotation, float aerodynamicBlend) {
		// Slerps from identity toward the wind rotation, so a blend of 1 reaches 84 percent of the
		// full turn.
		Quaternionf sharedRotation = new Quaternionf().slerp(windRotation, SHARED_WAKE_ROTATION * aerodynamicBlend);
		Vector3f[] rotated = new Vector3f[authoredPoints.length];
		// The root stays fixed and every other point is rotated about it.
		rotated[0] = new Vector3f(root);
		for (int i = 1; i < authoredPoints.length; i++)
			rotated[i] = new Vector3f(authoredPoints[i]).sub(root).rotate(sharedRotation).add(root);
		return rotated;
	}

	private static Vector3f[] blendPoints(Vector3f[] authored, Vector3f[] fast, float factor) {
		Vector3f[] desired = new Vector3f[authored.length];
		// A factor of 0 keeps the authored points and 1 gives the fully wind-rotated points.
		for (int i = 0; i < authored.length; i++) desired[i] = new Vector3f(authored[i]).lerp(fast[i], factor);
		return desired;
	}

	private static Vector3f[] relaxTowardsCanonical(Vector3f[] desired, float[] segmentLengths, Vector3f root,
			float deltaSeconds, float physicsLod, StrandState state) {
		int segmentCount = segmentLengths.length;
		Vector3f[] relaxed = new Vector3f[segmentCount + 1];
		relaxed[0] = new Vector3f(root);
		// Frame-rate-independent easing of the cached points toward the targets. For dt = 1/60 the
		// follow is 1 - exp(-0.3) ≈ 0.26. At near-zero LOD the points snap straight to the
		// targets.
		float follow = physicsLod <= 0.01F ? 1.0F : 1.0F - (float) Math.exp(-deltaSeconds * 18.0F);
		for (int i = 1; i <= segmentCount; i++) {
			// A point with no history starts at its target, so the first frame has no lag.
			if (!state.pointInitialized[i]) {
				state.points[i].set(desired[i]);
				state.pointInitialized[i] = true;
			} else {
				state.points[i].lerp(desired[i], follow);
			}
			relaxed[i] = new Vector3f(state.points[i]);
		}
		// Pull points toward their targets while keeping each segment at its fixed length
		for (int iteration = 0; iteration < 4; iteration++) {
			relaxed[0].set(root);
			for (int i = 1; i <= segmentCount; i++) {
				// The tip follows its target more strongly than points near the root. With 4
				// segments the follow is 0.28 at the first point and 0.40 at the tip.
				float tipWeight = (float) i / segmentCount;
				float pointFollow = 0.24F + 0.16F * tipWeight;
				relaxed[i].lerp(desired[i], pointFollow);
				Vector3f direction = new Vector3f(relaxed[i]).sub(relaxed[i - 1]);
				// Coincident neighbours fall back to +Y so the point can still be re-projected.
				if (direction.lengthSquared() < MIN_DIRECTION_SQR) direction.set(0.0F, 1.0F, 0.0F);
				// Re-places the point at exactly its segment length from the previous one, so
				// pulling toward targets never stretches the strand.
				relaxed[i].set(relaxed[i - 1]).fma(segmentLengths[i - 1], direction.normalize());
			}
		}
		// The relaxed points become the history for the next frame; solve then overwrites them
		// with the collided positions through commitPoint.
		for (int i = 1; i <= segmentCount; i++) state.points[i].set(relaxed[i]);
		return relaxed;
	}

	private static float smoothStep(float value) {
		// Cubic 3v² - 2v³, flat at 0 and 1; for example, 0.5 maps to 0.5.
		return value * value * (3.0F - 2.0F * value);
	}

	private static Vector3f authoredTrailAxis(Vector3f[] directions) {
		Vector3f axis = new Vector3f();
		for (int i = 0; i < directions.length; i++) {
			// Weights rise linearly from 0.35 at the root segment to 1.0 at the tip, so the axis
			// leans toward the lower strand.
			float weight = directions.length <= 1 ? 1.0F : (float) i / (directions.length - 1);
			axis.fma(0.35F + 0.65F * weight, directions[i]);
		}
		if (axis.lengthSquared() < MIN_DIRECTION_SQR) axis.set(directions[directions.length - 1]);
		if (axis.lengthSquared() < MIN_DIRECTION_SQR) axis.set(0.0F, 1.0F, 0.0F);
		return axis.normalize();
	}

	static Vector3f staticTrailAxis(float rootX, float rootY, float rootZ, float curveX, float curveY,
			float curveZ, int segmentCount) {
		int count = Math.max(1, segmentCount);
		// Uses zero LOD, time and sway with strand id 0, so the axis depends only on the root,
		// curve and count.
		HairStrandPose.AuthoredPose pose = HairStrandPose.authored(count, 0, rootX, rootY, rootZ, curveX, curveY, curveZ, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		return new Vector3f(authoredTrailAxis(pose.directions()));
	}

	private static Quaternionf preserveAuthoredTwist(Quaternionf authoredOrientation, Vector3f authoredDirection, Vector3f solvedDirection) {
		// Applies the shortest rotation from the authored to the solved direction on top of the
		// authored orientation, keeping its twist about the strand.
		Quaternionf swing = new Quaternionf().rotationTo(authoredDirection, solvedDirection);
		return swing.mul(new Quaternionf(authoredOrientation)).normalize();
	}
	/**
	 * All arrays are indexed by segment, from root to tip.
	 */
	record StrandPose(Vector3f[] starts, Vector3f[] directions, Quaternionf[] orientations,
					  float[] lengths, float[] segmentCurveX, float[] segmentCurveZ) {
	}

	/**
	 * Per-strand memory across frames. directions, contacts and contactNormals have one entry per
	 * segment, while points and pointInitialized have one entry per chain point, one more than the
	 * segments.
	 */
	static final class StrandState {
		private Vector3f[] directions = new Vector3f[0];
		private Vector3f[] contactNormals = new Vector3f[0];
		private Vector3f[] points = new Vector3f[0];
		private boolean[] contacts = new boolean[0];
		private boolean[] initialized = new boolean[0];
		private boolean[] pointInitialized = new boolean[0];
		private int styleSignature;
		private boolean styleInitialized;
		long lastSeenNanos;

		private void ensureSize(int segments) {
			// Arrays are only reallocated when the segment count changes, which discards all
			// cached history.
			if (directions.length == segments) return;
			directions = vectors(segments);
			contactNormals = vectors(segments);
			points = vectors(segments + 1);
			contacts = new boolean[segments];
			initialized = new boolean[segments];
			pointInitialized = new boolean[segments + 1];
			styleInitialized = false;
		}

		private void prepareStyle(int newStyleSignature) {
			// The first signature is adopted without clearing, since the arrays are already empty.
			if (!styleInitialized) {
				styleSignature = newStyleSignature;
				styleInitialized = true;
				return;
			}
			if (styleSignature == newStyleSignature) return;
			styleSignature = newStyleSignature;
			Arrays.fill(contacts, false);
			Arrays.fill(initialized, false);
			Arrays.fill(pointInitialized, false);
			for (Vector3f normal : contactNormals) normal.zero();
			for (Vector3f direction : directions) direction.zero();
			for (Vector3f point : points) point.zero();
		}

		/**
		 * Marks the point as known so relaxTowardsCanonical eases from it instead of snapping on
		 * the next frame.
		 */
		private void commitPoint(int index, Vector3f point) {
			points[index].set(point);
			pointInitialized[index] = true;
		}

		private static Vector3f[] vectors(int count) {
			Vector3f[] values = new Vector3f[count];
			Arrays.setAll(values, index -> new Vector3f());
			return values;
		}

		Vector3f direction(int index) {
			// Returns a copy, so callers cannot change the cached direction.
			return new Vector3f(directions[index]);
		}

		boolean contact(int index) {
			return contacts[index];
		}
	}
}
