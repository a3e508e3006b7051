// Stand-in for GeckoLib: an instruction keyframe reached by a controller.
package software.bernie.geckolib.core.keyframe.event;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.keyframe.event.data.CustomInstructionKeyframeData;

public class CustomInstructionKeyframeEvent<T extends GeoAnimatable> {
	private final T animatable;
	private final double animationTick;
	private final AnimationController<T> controller;
	private final CustomInstructionKeyframeData keyframeData;

	public CustomInstructionKeyframeEvent(T animatable, double animationTick, AnimationController<T> controller,
			CustomInstructionKeyframeData keyframeData) {
		this.animatable = animatable;
		this.animationTick = animationTick;
		this.controller = controller;
		this.keyframeData = keyframeData;
	}

	public CustomInstructionKeyframeData getKeyframeData() {
		return keyframeData;
	}
}
