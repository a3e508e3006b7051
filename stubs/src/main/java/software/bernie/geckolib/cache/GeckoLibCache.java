// Stand-in for GeckoLib: the loaded models and animations by resource location (empty until filled).
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Unlike GeckoLib, which swaps in the models and animations it loads on each resource reload,
 * these maps start empty and gain entries only through puts on the maps the getters return.
 */
public final class GeckoLibCache {
	private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new ConcurrentHashMap<>();
	private static final Map<ResourceLocation, BakedGeoModel> MODELS = new ConcurrentHashMap<>();

	private GeckoLibCache() {
	}

	public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
		return ANIMATIONS;
	}

	public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
		return MODELS;
	}
}
