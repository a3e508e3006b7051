// Stand-in for GeckoLib: an instruction keyframe reached by a controller.
package software.bernie.geckolib.core.keyframe.event;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.keyframe.event.data.CustomInstructionKeyframeData;

public class CustomInstructionKeyframeEvent<T extends GeoAnimatable> {
	private final CustomInstructionKeyframeData keyframeData;

	/**
	 * Keeps only the keyframe data; GeckoLib's event also keeps the animatable, tick and
	 * controller.
	 */
	public CustomInstructionKeyframeEvent(T animatable, double animationTick, AnimationController<T> controller,
			CustomInstructionKeyframeData keyframeData) {
		this.keyframeData = keyframeData;
	}

	public CustomInstructionKeyframeData getKeyframeData() {
		return keyframeData;
	}
}
