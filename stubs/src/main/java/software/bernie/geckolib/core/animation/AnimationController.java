// Stand-in for GeckoLib: a named controller keeping its animation, state, speed and triggerable animations.
// Keyframes are not evaluated here: bones keep what the mod sets on them.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.keyframe.event.CustomInstructionKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class AnimationController<T extends GeoAnimatable> {
	protected final T animatable;
	protected final String name;
	protected final AnimationStateHandler<T> stateHandler;
	protected final Map<String, BoneAnimationQueue> boneAnimationQueues = new HashMap<>();
	protected final Map<String, BoneSnapshot> boneSnapshots = new HashMap<>();
	protected Queue<AnimationProcessor.QueuedAnimation> animationQueue = new LinkedList<>();

	protected boolean needsAnimationReload;
	protected boolean shouldResetTick;
	protected RawAnimation currentRawAnimation;
	protected AnimationProcessor.QueuedAnimation currentAnimation;
	protected State animationState = State.STOPPED;
	protected double tickOffset;
	protected double transitionLength;
	protected Function<T, Double> animationSpeedModifier = animatable -> 1d;
	protected Function<T, EasingType> overrideEasingTypeFunction = animatable -> null;
	protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
	protected RawAnimation triggeredAnimation;
	protected CoreGeoModel<T> lastModel;

	public AnimationController(T animatable, AnimationStateHandler<T> animationHandler) {
		this(animatable, "base_controller", 0, animationHandler);
	}

	public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
		this.animatable = animatable;
		this.name = name;
		this.transitionLength = transitionTickTime;
		this.stateHandler = animationHandler;
	}

	public AnimationController<T> setCustomInstructionKeyframeHandler(CustomKeyframeHandler<T> customKeyframeHandler) {
		return this;
	}

	public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedModFunction) {
		this.animationSpeedModifier = speedModFunction;
		return this;
	}

	public AnimationController<T> setAnimationSpeed(double speed) {
		return setAnimationSpeedHandler(animatable -> speed);
	}

	public AnimationController<T> setOverrideEasingTypeFunction(Function<T, EasingType> easingTypeFunction) {
		this.overrideEasingTypeFunction = easingTypeFunction;
		return this;
	}

	public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
		triggerableAnimations.put(name, animation);
		return this;
	}

	public AnimationController<T> transitionLength(int ticks) {
		this.transitionLength = ticks;
		return this;
	}

	public String getName() {
		return name;
	}

	public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
		return currentAnimation;
	}

	public RawAnimation getCurrentRawAnimation() {
		return currentRawAnimation;
	}

	public RawAnimation getTriggeredAnimation() {
		return triggeredAnimation;
	}

	public State getAnimationState() {
		return animationState;
	}

	/** Whether the controller currently plays the triggered animation of that name. */
	public boolean isTriggered(String animName) {
		return triggeredAnimation != null && triggeredAnimation == triggerableAnimations.get(animName);
	}

	/** Plays the triggerable animation of that name; false if the controller has none by that name. */
	public boolean tryTriggerAnimation(String animName) {
		RawAnimation anim = triggerableAnimations.get(animName);
		if (anim == null) {
			return false;
		}
		this.triggeredAnimation = anim;
		if (animationState == State.STOPPED) {
			animationState = State.TRANSITIONING;
			shouldResetTick = true;
		}
		return true;
	}

	public void stopTriggeredAnimation() {
		this.triggeredAnimation = null;
	}

	/** Makes the next pass start the current animation over. */
	public void forceAnimationReset() {
		this.needsAnimationReload = true;
	}

	public void stop() {
		this.animationState = State.STOPPED;
	}

	/**
	 * Sets the animation to play. A different raw animation (or a forced reset) queues its stages, resolved
	 * through the model last processed when there is one, and starts the first of them.
	 */
	public void setAnimation(RawAnimation rawAnimation) {
		if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
			stop();
			return;
		}
		if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
			animationQueue = new LinkedList<>();
			for (RawAnimation.Stage stage : rawAnimation.getAnimationStages()) {
				Animation animation = lastModel == null ? null : lastModel.getAnimation(animatable, stage.animationName());
				if (animation == null) {
					animation = new Animation(stage.animationName(), 0, stage.loopType(), new BoneAnimation[0],
							new Animation.Keyframes(new String[0]));
				}
				animationQueue.add(new AnimationProcessor.QueuedAnimation(animation, stage.loopType()));
			}
			currentRawAnimation = rawAnimation;
			currentAnimation = animationQueue.poll();
			animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
			shouldResetTick = true;
			needsAnimationReload = false;
		}
	}

	/**
	 * One pass of the controller: asks the handler (or the triggered animation) what to play and moves the
	 * current animation on by the tick. Bone transforms are left as they are.
	 */
	public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones,
			Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
		this.lastModel = model;
		double adjustedTick = adjustTick(seekTime);
		state.withController(this);
		if (triggeredAnimation != null) {
			setAnimation(triggeredAnimation);
		} else if (stateHandler.handle(state) == PlayState.STOP) {
			stop();
			return;
		}
		if (currentAnimation == null) {
			return;
		}
		if (animationState == State.TRANSITIONING) {
			if (adjustedTick >= transitionLength) {
				animationState = State.RUNNING;
				shouldResetTick = true;
			}
			return;
		}
		double length = currentAnimation.animation().length();
		if (animationState == State.RUNNING && length > 0 && adjustedTick >= length) {
			Animation.LoopType loopType = currentAnimation.loopType();
			if (loopType == Animation.LoopType.LOOP) {
				shouldResetTick = true;
			} else if (!animationQueue.isEmpty()) {
				currentAnimation = animationQueue.poll();
				shouldResetTick = true;
			} else if (loopType != Animation.LoopType.HOLD_ON_LAST_FRAME) {
				if (triggeredAnimation != null) {
					triggeredAnimation = null;
					needsAnimationReload = true;
				}
				stop();
			}
		}
	}

	/**
	 * The tick the current animation is at: 0 on the pass after a reset (which then takes this tick as
	 * the new start), otherwise the ticks since that start times the speed.
	 */
	protected double adjustTick(double tick) {
		if (shouldResetTick) {
			if (animationState != State.STOPPED) {
				tickOffset = tick;
			}
			shouldResetTick = false;
			return 0;
		}
		return animationSpeedModifier.apply(animatable) * Math.max(tick - tickOffset, 0);
	}

	/** The states a controller can be in. */
	public enum State {
		RUNNING,
		TRANSITIONING,
		PAUSED,
		STOPPED
	}

	/** Picks what to play each pass. */
	@FunctionalInterface
	public interface AnimationStateHandler<A extends GeoAnimatable> {
		PlayState handle(AnimationState<A> state);
	}

	/** Receives the instruction keyframes the current animation reaches. */
	@FunctionalInterface
	public interface CustomKeyframeHandler<A extends GeoAnimatable> {
		void handle(CustomInstructionKeyframeEvent<A> event);
	}
}
