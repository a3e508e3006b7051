// Stand-in for GeckoLib: one animation manager for the animatable, whatever the id.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache {
	private AnimatableManager<?> manager;

	public SingletonAnimatableInstanceCache(GeoAnimatable animatable) {
		super(animatable);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
		// GeckoLib builds the manager in the constructor; this stub waits for the first lookup, so
		// registerControllers runs then rather than when the cache is made.
		if (manager == null) {
			manager = new AnimatableManager<>(animatable);
		}
		return (AnimatableManager<T>) manager;
	}
}
