// Stand-in for GeckoLib: one keyframe of an animation axis.
package software.bernie.geckolib.core.keyframe;

import com.eliotlash.mclib.math.IValue;

import java.util.List;

import software.bernie.geckolib.core.animation.EasingType;

public record Keyframe<T extends IValue>(double length, T startValue, T endValue, EasingType easingType, List<T> easingArgs) {
	public Keyframe(double length, T startValue, T endValue) {
		this(length, startValue, endValue, EasingType.LINEAR);
	}

	public Keyframe(double length, T startValue, T endValue, EasingType easingType) {
		this(length, startValue, endValue, easingType, new java.util.ArrayList<>());
	}
}
