/*
 * Turns GeckoLib bone and cube geometry into matrices and one-texel surface patches. Bone poses
 * come from replaying prepMatrixForBone along the parent chain, and cubeToLocal brings cube
 * vertices into bone-local space. surface and fit both work from those local positions: surface
 * slices textured quads into patches lifted off the skin, and fit maps a source box onto vertex
 * bounds. All methods are static and keep no state.
 */
package com.dragonminez.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

public final class ArmourersGeometry {
	/**
	 * Distance that patches are pushed outward and that fitted bounds are widened, so overlay
	 * geometry sits just off the skin.
	 */
	public static final float SURFACE_OFFSET = 0.025f;

	private ArmourersGeometry() {
	}

	/**
	 * u and v are texel coordinates in a 64x64 texture, vertices are the four corners in
	 * bone-local space, and normal is the unit face normal.
	 */
	public record Patch(int u, int v, Vector3f[] vertices, Vector3f normal) {
	}

	/**
	 * head uses hat_layer and every other bone uses its own name plus _layer; returns null when no
	 * child matches.
	 */
	public static GeoBone overlay(GeoBone bone) {
		String name = "head".equals(bone.getName()) ? "hat_layer" : bone.getName() + "_layer";
		return bone.getChildBones().stream().filter(child -> name.equals(child.getName())).findFirst().orElse(null);
	}

	/**
	 * Maps an overlay texel to the index of the matching base-skin texel in a 64-wide texture. For
	 * example, hat_layer (40, 8) gives 8*64+40-32 = 520, which is the default index for (8, 8).
	 */
	public static int baseTexel(GeoBone surface, int u, int v) {
		return switch (surface.getName()) {
			case "hat_layer" -> v * 64 + u - 32;
			case "body_layer", "right_arm_layer", "right_leg_layer" -> (v - 16) * 64 + u;
			case "left_arm_layer" -> v * 64 + u - 16;
			case "left_leg_layer" -> v * 64 + u + 16;
			default -> v * 64 + u;
		};
	}

	/**
	 * Ancestors are applied outermost first, then the bone's pivot translation and a fixed
	 * m_85841_ step; the result is copied out of the stack.
	 */
	public static Matrix4f bonePose(GeoBone bone) {
		PoseStack stack = new PoseStack();
		applyPath(stack, bone);
		RenderUtils.translateToPivotPoint(stack, bone);
		stack.m_85841_(-0.0625f, -0.0625f, 0.0625f);
		return new Matrix4f(stack.m_85850_().m_252922_());
	}

	/**
	 * Recursing before preparing applies each parent before its child; a bone named root, or the
	 * end of the chain, contributes nothing.
	 */
	private static void applyPath(PoseStack stack, GeoBone bone) {
		if (bone == null || "root".equals(bone.getName())) {
			return;
		}
		applyPath(stack, bone.getParent());
		RenderUtils.prepMatrixForBone(stack, bone);
	}

	/**
	 * Points go through bonePose first, then the x/y flip, then the 1.501 y offset, then the
	 * factor-16 scaling.
	 */
	public static Matrix4f wardrobeToBone(GeoBone bone) {
		return new Matrix4f().scaling(16f).translate(0f, 1.501f, 0f).scale(-1f, -1f, 1f).mul(bonePose(bone));
	}

	public static void multiply(PoseStack stack, Matrix4f transform) {
		stack.m_85850_().m_252922_().mul(transform);
		// The inverse transpose keeps normals perpendicular under non-uniform scaling; a singular
		// transform cannot be inverted, so that update is skipped.
		if (Math.abs(transform.determinant()) > 1e-12f) {
			stack.m_85850_().m_252943_().mul(new Matrix3f(transform).invert().transpose());
		}
	}

	/**
	 * Visible only if the bone is not hidden, no bone from it upward has a near-zero scale volume,
	 * and no ancestor hides its children.
	 */
	public static boolean visible(GeoBone bone) {
		if (bone.isHidden()) {
			return false;
		}
		for (GeoBone current = bone; current != null; current = current.getParent()) {
			if (Math.abs(current.getScaleX() * current.getScaleY() * current.getScaleZ()) < 1e-8f) {
				return false;
			}
		}
		for (GeoBone parent = bone.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.isHidingChildren()) {
				return false;
			}
		}
		return true;
	}

	public static List<Patch> surface(GeoBone bone) {
		List<Patch> result = new ArrayList<>();
		for (GeoCube cube : bone.getCubes()) {
			Matrix4f transform = cubeToLocal(bone, cube);
			Matrix3f normals = new Matrix3f(transform).invert().transpose();
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				Vector3f normal = normals.transform(new Vector3f(quad.normal())).normalize();
				GeoVertex[] vertices = quad.vertices();
				float minU = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY, minV = Float.POSITIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
				for (GeoVertex vertex : vertices) {
					minU = Math.min(minU, vertex.texU() * 64f);
					maxU = Math.max(maxU, vertex.texU() * 64f);
					minV = Math.min(minV, vertex.texV() * 64f);
					maxV = Math.max(maxV, vertex.texV() * 64f);
				}
				// A quad with no UV extent on an axis covers no texels.
				if (maxU - minU < 1e-5f || maxV - minV < 1e-5f) continue;
				for (int v = Math.max(0, (int) Math.floor(minV)); v < Math.min(64, Math.ceil(maxV)); v++) {
					for (int u = Math.max(0, (int) Math.floor(minU)); u < Math.min(64, Math.ceil(maxU)); u++) {
						// Clipping to the quad's UV range turns partial texels at its edges into
						// smaller patches.
						float u0 = Math.max(u, minU), u1 = Math.min(u + 1, maxU), v0 = Math.max(v, minV), v1 = Math.min(v + 1, maxV);
						if (u1 - u0 < 1e-5f || v1 - v0 < 1e-5f) continue;
						Vector3f[] corners = new Vector3f[4];
						for (int corner = 0; corner < 4; corner++) {
							// Each vertex takes the low or high coordinate depending on its side
							// of the UV midpoint, so patch corners keep the quad's vertex order.
							float cornerU = vertices[corner].texU() * 64f < (minU + maxU) / 2f ? u0 : u1;
							float cornerV = vertices[corner].texV() * 64f < (minV + maxV) / 2f ? v0 : v1;
							corners[corner] = transform.transformPosition(interpolate(vertices, cornerU / 64f, cornerV / 64f)).fma(SURFACE_OFFSET, normal);
						}
						result.add(new Patch(u, v, corners, new Vector3f(normal)));
					}
				}
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Solves (texU, texV) = uv0 + alpha*(uv1-uv0) + beta*(uv3-uv0) by Cramer's rule and applies
	 * alpha and beta to the matching position edges. Only vertices 0, 1 and 3 are read, so the
	 * result is exact for parallelogram quads. Collapsed UVs return vertex 0.
	 */
	public static Vector3f interpolate(GeoVertex[] vertices, float texU, float texV) {
		float ax = vertices[1].texU() - vertices[0].texU(), ay = vertices[1].texV() - vertices[0].texV(), bx = vertices[3].texU() - vertices[0].texU(), by = vertices[3].texV() - vertices[0].texV();
		float det = ax * by - ay * bx;
		if (Math.abs(det) < 1e-12f) return new Vector3f(vertices[0].position());
		float du = texU - vertices[0].texU(), dv = texV - vertices[0].texV();
		float alpha = (du * by - dv * bx) / det, beta = (ax * dv - ay * du) / det;
		return new Vector3f(vertices[0].position()).fma(alpha, new Vector3f(vertices[1].position()).sub(vertices[0].position())).fma(beta, new Vector3f(vertices[3].position()).sub(vertices[0].position()));
	}

	/**
	 * Points are rotated about the cube pivot, then scaled by 16, shifted by the negated bone
	 * pivot, and flipped in x and y, in that order.
	 */
	private static Matrix4f cubeToLocal(GeoBone bone, GeoCube cube) {
		PoseStack stack = new PoseStack();
		RenderUtils.translateToPivotPoint(stack, cube);
		RenderUtils.rotateMatrixAroundCube(stack, cube);
		RenderUtils.translateAwayFromPivotPoint(stack, cube);
		return new Matrix4f().scaling(-1f, -1f, 1f).translate(-bone.getPivotX(), -bone.getPivotY(), -bone.getPivotZ()).scale(16f).mul(stack.m_85850_().m_252922_());
	}

	public static Matrix4f fit(GeoBone bone, Vector3f sourceMin, Vector3f sourceSize) {
		return fit(bone, sourceMin, sourceSize, false);
	}

	/**
	 * The overlay layer is counted only when the wearer has no synthetic body.
	 */
	public static Matrix4f attachmentFit(GeoBone bone, Vector3f sourceMin, Vector3f sourceSize, boolean wearsSyntheticBody) {
		return fit(bone, sourceMin, sourceSize, !wearsSyntheticBody);
	}

	/**
	 * Bounds cover the bone's vertices, plus visible boobas children of body and, if requested,
	 * the visible overlay layer.
	 */
	private static Matrix4f fit(GeoBone bone, Vector3f sourceMin, Vector3f sourceSize, boolean includeArmourLayer) {
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
		List<GeoBone> surfaces = new ArrayList<>();
		surfaces.add(bone);
		if ("body".equals(bone.getName())) {
			bone.getChildBones().stream().filter(child -> "boobas".equals(child.getName()) && visible(child)).forEach(surfaces::add);
		}
		if (includeArmourLayer) {
			GeoBone layer = overlay(bone);
			if (layer != null && visible(layer)) {
				surfaces.add(layer);
			}
		}
		for (GeoBone surface : surfaces) for (GeoCube cube : surface.getCubes()) {
			// Extra surfaces are placed in the fitted bone's frame by multiplying the inverse of
			// its pose by the surface's pose.
			Matrix4f relative = surface == bone ? new Matrix4f() : bonePose(bone).invert().mul(bonePose(surface));
			Matrix4f transform = relative.mul(cubeToLocal(surface, cube));
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				for (GeoVertex vertex : quad.vertices()) {
					Vector3f point = transform.transformPosition(new Vector3f(vertex.position()));
					min.min(point);
					max.max(point);
				}
			}
		}
		// With no vertices the bounds stay infinite, so identity is returned.
		if (!min.isFinite() || !max.isFinite()) {
			return new Matrix4f();
		}
		if (includeArmourLayer) {
			min.sub(SURFACE_OFFSET, SURFACE_OFFSET, SURFACE_OFFSET);
			max.add(SURFACE_OFFSET, SURFACE_OFFSET, SURFACE_OFFSET);
		}
		Vector3f scale = new Vector3f(max).sub(min).div(sourceSize);
		// An axis under 0.01 also yields identity. For example, bounds 8 wide over a source size
		// of 16 give a scale of 0.5.
		if (scale.x < 0.01f || scale.y < 0.01f || scale.z < 0.01f) {
			return new Matrix4f();
		}
		// Maps p to min + scale*(p - sourceMin), so sourceMin lands on min and the far corner
		// lands on max.
		return new Matrix4f().translation(min).scale(scale).translate(new Vector3f(sourceMin).negate());
	}
}
