// Stand-in for GeckoLib: a model as animations see it (bones, processor, animations by name).
package software.bernie.geckolib.core.animatable.model;

import java.util.Optional;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public interface CoreGeoModel<E extends GeoAnimatable> {
	Optional<? extends CoreGeoBone> getBone(String name);

	AnimationProcessor<E> getAnimationProcessor();

	Animation getAnimation(E animatable, String name);

	default void setCustomAnimations(E animatable, long instanceId, AnimationState<E> animationState) {
	}
}
