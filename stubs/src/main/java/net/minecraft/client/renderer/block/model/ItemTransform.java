// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** How an item model sits in one display context: rotation (degrees), translation and scale, applied to a pose. */
public class ItemTransform {
	private final Vector3f rotation;
	private final Vector3f translation;
	private final Vector3f scale;

	public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
		this.rotation = new Vector3f(rotation);
		this.translation = new Vector3f(translation);
		this.scale = new Vector3f(scale);
	}

	/** Moves, turns and scales the pose; for the left hand the transform is mirrored across x. */
	public void m_111763_(boolean leftHand, PoseStack pose) {
		float sign = leftHand ? -1.0F : 1.0F;
		pose.m_252880_(sign * translation.x(), translation.y(), translation.z());
		pose.m_252781_(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()), (float) Math.toRadians(sign * rotation.y()), (float) Math.toRadians(sign * rotation.z())));
		pose.m_85841_(scale.x(), scale.y(), scale.z());
	}
}
