// Stand-in for GeckoLib: helpers for animatables.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
	private GeckoLibUtil() {
	}

	public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
		// Always a singleton cache in this stub, unlike GeckoLib, which gives entities and block
		// entities an instanced cache.
		return new SingletonAnimatableInstanceCache(animatable);
	}
}
