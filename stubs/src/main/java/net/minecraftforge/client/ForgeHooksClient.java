// Stand-in for Forge's client hooks: the GUI's far plane, an item model's transform for a display context and the
// mouse wheel's event.
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.common.MinecraftForge;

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

	/** Posts the in-game wheel's InputEvent.MouseScrollingEvent; true when a listener cancelled it. */
	public static boolean onMouseScroll(MouseHandler mouseHelper, double scrollDelta) {
		return MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(scrollDelta, mouseHelper.m_91560_(), false, false,
				mouseHelper.m_91589_(), mouseHelper.m_91594_()));
	}
}
