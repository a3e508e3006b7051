// Stand-in for Armourer's Workshop (not installed here): the transform applied around a skin part when it is drawn (does nothing here).
package moe.plushie.armourers_workshop.core.skin.transform;

import moe.plushie.armourers_workshop.api.math.IPoseStack;

import net.minecraft.world.entity.Entity;

public class SkinPartTransform {
	public void setup(float partialTicks, Entity entity) {
	}

	public void pre(IPoseStack poseStack) {
	}

	public void post(IPoseStack poseStack) {
	}
}
