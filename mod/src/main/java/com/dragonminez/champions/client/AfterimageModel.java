/*
 * Gives each subclass its own copy of the baked geometry, so bone changes applied through this
 * model never reach the shared baked model.
 */
package com.dragonminez.champions.client;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public abstract class AfterimageModel<T extends GeoAnimatable> extends GeoModel<T> {
    private BakedGeoModel source;
    private BakedGeoModel isolated;

    @Override
    public BakedGeoModel getBakedModel(ResourceLocation resource) {
        BakedGeoModel model = super.getBakedModel(resource);
        // Compared by identity: a new copy is made only when a different baked instance comes
        // back, and the animation processor is pointed at it.
        if (model != source) {
            isolated = AfterimageGeometry.copy(model);
            source = model;
            getAnimationProcessor().setActiveModel(isolated);
        }
        return isolated;
    }
}
