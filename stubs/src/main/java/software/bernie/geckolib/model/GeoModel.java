// Stand-in for GeckoLib: names an animatable's model, texture and animations; keeps its bones.
package software.bernie.geckolib.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.loading.json.raw.ModelProperties;
import software.bernie.geckolib.loading.object.BakedAnimations;

public abstract class GeoModel<T extends GeoAnimatable> implements CoreGeoModel<T> {
	/** Models without bones standing for locations that have no loaded model. */
	private static final Map<ResourceLocation, BakedGeoModel> MISSING = new ConcurrentHashMap<>();

	private final AnimationProcessor<T> processor = new AnimationProcessor<>(this);
	private BakedGeoModel currentModel;

	public abstract ResourceLocation getModelResource(T animatable);

	public abstract ResourceLocation getTextureResource(T animatable);

	public abstract ResourceLocation getAnimationResource(T animatable);

	/** Further animation files searched, in order, when the main one lacks an animation. */
	public ResourceLocation[] getAnimationResourceFallbacks(T animatable) {
		return new ResourceLocation[0];
	}

	public RenderType getRenderType(T animatable, ResourceLocation texture) {
		return RenderType.m_110458_(texture);
	}

	/**
	 * The baked model loaded for that location (a model without bones when none is loaded); a different
	 * model than last time becomes the processor's active model.
	 */
	public BakedGeoModel getBakedModel(ResourceLocation location) {
		BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
		if (model == null) {
			model = MISSING.computeIfAbsent(location,
					key -> new BakedGeoModel(new ArrayList<>(), new ModelProperties(key.toString(), 64.0, 64.0)));
		}
		if (model != currentModel) {
			processor.setActiveModel(model);
			currentModel = model;
		}
		return model;
	}

	@Override
	public Optional<GeoBone> getBone(String name) {
		return Optional.ofNullable((GeoBone) processor.getBone(name));
	}

	@Override
	public AnimationProcessor<T> getAnimationProcessor() {
		return processor;
	}

	@Override
	public Animation getAnimation(T animatable, String name) {
		Animation animation = find(getAnimationResource(animatable), name);
		if (animation != null) {
			return animation;
		}
		for (ResourceLocation fallback : getAnimationResourceFallbacks(animatable)) {
			animation = find(fallback, name);
			if (animation != null) {
				return animation;
			}
		}
		return null;
	}

	private static Animation find(ResourceLocation location, String name) {
		BakedAnimations animations = location == null ? null : GeckoLibCache.getBakedAnimations().get(location);
		return animations == null ? null : animations.getAnimation(name);
	}
}
