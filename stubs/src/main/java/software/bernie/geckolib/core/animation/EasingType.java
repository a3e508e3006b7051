// Stand-in for GeckoLib: how a value moves between two keyframes (a few plain curves).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.AnimationPoint;

public interface EasingType {
	EasingType LINEAR = progress -> progress;
	EasingType EASE_OUT_SINE = progress -> Math.sin(progress * Math.PI / 2);
	EasingType EASE_IN_OUT_SINE = progress -> -(Math.cos(Math.PI * progress) - 1) / 2;
	EasingType CATMULLROM = progress -> progress;

	/** Maps a progress between 0 and 1 onto the eased progress. */
	double ease(double progress);

	/**
	 * The value of the point at its current tick, eased by the override when one is given, otherwise by
	 * the point's keyframe (linear without one).
	 */
	static double lerpWithOverride(AnimationPoint point, EasingType override) {
		EasingType easing = override;
		if (easing == null) {
			easing = point.keyFrame() == null || point.keyFrame().easingType() == null ? LINEAR : point.keyFrame().easingType();
		}
		double progress = point.transitionLength() <= 0 ? 1 : Math.min(1, Math.max(0, point.currentTick() / point.transitionLength()));
		double start = point.animationStartValue();
		return start + (point.animationEndValue() - start) * easing.ease(progress);
	}
}
