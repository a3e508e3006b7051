// Stand-in for GeckoLib: a baked animation (name, length, loop type, bone keyframes).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.BoneAnimation;

public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations, Keyframes keyFrames) {
	/** The instruction keyframes an animation carries. */
	public record Keyframes(String[] instructions) {
	}

	/** What an animation does when it reaches its end. */
	public enum LoopType {
		DEFAULT,
		PLAY_ONCE,
		HOLD_ON_LAST_FRAME,
		LOOP
	}
}
