// Stand-in for GeckoLib: a point between two values along a keyframe.
package software.bernie.geckolib.core.keyframe;

public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength,
		double animationStartValue, double animationEndValue) {
}
