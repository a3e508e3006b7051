// Stand-in for Armourer's Workshop (not installed here): the pose a skin part is drawn with.
package moe.plushie.armourers_workshop.api.math;

import com.mojang.blaze3d.vertex.PoseStack;

public interface IPoseStack {
	PoseStack pose();
}
