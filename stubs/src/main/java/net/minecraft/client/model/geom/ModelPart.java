// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import org.joml.Quaternionf;

/** A model part: its rotation and its children (made when first asked for); rendering draws nothing. */
public final class ModelPart {
	public float xRot;
	public float yRot;
	public float zRot;
	private final Map<String, ModelPart> children = new HashMap<>();

	public ModelPart m_171324_(String name) {
		return children.computeIfAbsent(name, n -> new ModelPart());
	}

	public void m_104299_(PoseStack pose) {
		if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
			pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
		}
	}

	public void copyFrom(ModelPart other) {
		this.xRot = other.xRot;
		this.yRot = other.yRot;
		this.zRot = other.zRot;
	}
}
