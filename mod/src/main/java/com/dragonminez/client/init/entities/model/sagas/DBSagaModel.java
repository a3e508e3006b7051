package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo dos personagens das sagas: geometria, pele e animações pelo nome de modelo GeckoLib da
 * entidade, a pele pela sua variante de textura; as animações comuns das sagas são a reserva.
 */
public class DBSagaModel<T extends DBSagasEntity> extends GeoModel<T> {
    public static final ResourceLocation COMMON_ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/sagas/saga_common.animation.json");

    @Override
    public ResourceLocation getModelResource(T entity) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/sagas/" + entity.getGeckolibModelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T entity) {
        int variant = entity.getTextureVariant();
        String name = entity.getGeckolibModelName() + (variant > 0 ? "_" + variant : "");
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/" + name + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T entity) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/sagas/" + entity.getGeckolibModelName() + ".animation.json");
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(T entity) {
        return new ResourceLocation[]{COMMON_ANIMATIONS};
    }
}
