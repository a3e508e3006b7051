// Stand-in for GeckoLib: the animation controllers of one animatable instance, by name.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
	private final Map<String, AnimationController<T>> animationControllers;

	@SuppressWarnings("unchecked")
	public AnimatableManager(GeoAnimatable animatable) {
		List<AnimationController<? extends GeoAnimatable>> controllers = new ArrayList<>();
		animatable.registerControllers(new ControllerRegistrar(controllers));
		this.animationControllers = new LinkedHashMap<>();
		for (AnimationController<? extends GeoAnimatable> controller : controllers) {
			animationControllers.put(controller.getName(), (AnimationController<T>) controller);
		}
	}

	public Map<String, AnimationController<T>> getAnimationControllers() {
		return animationControllers;
	}

	/** Triggers the named animation on the named controller, or on every controller that knows it when none is named. */
	public void tryTriggerAnimation(String controllerName, String animName) {
		for (AnimationController<T> controller : animationControllers.values()) {
			if ((controllerName == null || controllerName.equals(controller.getName())) && controller.tryTriggerAnimation(animName)) {
				return;
			}
		}
	}

	/** Stops the triggered animation on the named controller (all controllers when none is named). */
	public void stopTriggeredAnimation(String controllerName, String animName) {
		for (AnimationController<T> controller : animationControllers.values()) {
			if ((controllerName == null || controllerName.equals(controller.getName()))
					&& (animName == null || controller.isTriggered(animName))) {
				controller.stopTriggeredAnimation();
			}
		}
	}

	/** Collects the controllers an animatable registers. */
	public static final class ControllerRegistrar {
		private final List<AnimationController<? extends GeoAnimatable>> controllers;

		public ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
			this.controllers = controllers;
		}

		public ControllerRegistrar add(AnimationController<?>... controllers) {
			this.controllers.addAll(List.of(controllers));
			return this;
		}
	}
}
