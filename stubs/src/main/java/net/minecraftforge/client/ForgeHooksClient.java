// Stand-in for Forge's client hooks: the GUI's far plane and an item model's transform for a display context.
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.model.BakedModelWrapper;

public class ForgeHooksClient {

	private ForgeHooksClient() {
	}

	public static float getGuiFarPlane() {
		return 11000.0F;
	}

	/** A wrapped model applies its own transform; the game's models carry none here and are returned as they are. */
	public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext cameraTransformType,
			boolean applyLeftHandTransform) {
		if (model instanceof BakedModelWrapper<?> wrapper) {
			return wrapper.applyTransform(cameraTransformType, poseStack, applyLeftHandTransform);
		}
		return model;
	}
}
