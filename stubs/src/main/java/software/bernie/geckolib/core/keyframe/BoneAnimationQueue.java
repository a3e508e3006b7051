// Stand-in for GeckoLib: the points queued for each transform axis of one bone.
package software.bernie.geckolib.core.keyframe;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public record BoneAnimationQueue(CoreGeoBone bone, AnimationPointQueue rotationXQueue, AnimationPointQueue rotationYQueue,
		AnimationPointQueue rotationZQueue, AnimationPointQueue positionXQueue, AnimationPointQueue positionYQueue,
		AnimationPointQueue positionZQueue, AnimationPointQueue scaleXQueue, AnimationPointQueue scaleYQueue,
		AnimationPointQueue scaleZQueue) {
	public BoneAnimationQueue(CoreGeoBone bone) {
		this(bone, new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
				new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
				new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue());
	}

	/** Queues a rotation from the start snapshot (relative to the initial one) towards the next points. */
	public void addNextRotation(Keyframe<?> keyFrame, double lerpedTick, double transitionLength, BoneSnapshot startSnapshot,
			BoneSnapshot initialSnapshot, AnimationPoint nextXPoint, AnimationPoint nextYPoint, AnimationPoint nextZPoint) {
		rotationXQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength,
				startSnapshot.getRotX() - initialSnapshot.getRotX(), nextXPoint.animationStartValue()));
		rotationYQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength,
				startSnapshot.getRotY() - initialSnapshot.getRotY(), nextYPoint.animationStartValue()));
		rotationZQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength,
				startSnapshot.getRotZ() - initialSnapshot.getRotZ(), nextZPoint.animationStartValue()));
	}

	/** Queues a position from the start snapshot towards the next points. */
	public void addNextPosition(Keyframe<?> keyFrame, double lerpedTick, double transitionLength, BoneSnapshot startSnapshot,
			AnimationPoint nextXPoint, AnimationPoint nextYPoint, AnimationPoint nextZPoint) {
		positionXQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getOffsetX(),
				nextXPoint.animationStartValue()));
		positionYQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getOffsetY(),
				nextYPoint.animationStartValue()));
		positionZQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getOffsetZ(),
				nextZPoint.animationStartValue()));
	}

	/** Queues a scale from the start snapshot towards the next points. */
	public void addNextScale(Keyframe<?> keyFrame, double lerpedTick, double transitionLength, BoneSnapshot startSnapshot,
			AnimationPoint nextXPoint, AnimationPoint nextYPoint, AnimationPoint nextZPoint) {
		scaleXQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getScaleX(),
				nextXPoint.animationStartValue()));
		scaleYQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getScaleY(),
				nextYPoint.animationStartValue()));
		scaleZQueue.add(new AnimationPoint(keyFrame, lerpedTick, transitionLength, startSnapshot.getScaleZ(),
				nextZPoint.animationStartValue()));
	}
}
