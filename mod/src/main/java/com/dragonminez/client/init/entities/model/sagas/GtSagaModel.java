package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Modelo del Saga Dragon Ball GT. Toma geo y texturas de
 * {@code entity/sagas/gt/...}. La animacion principal es
 * {@code entity/sagas/gt/gt_skills.animation.json}; como respaldo se usa
 * primero la animacion principal del {@link DBSagaModel} y despues sus
 * respaldos heredados.
 */
public final class GtSagaModel<T extends DBSagasEntity> extends DBSagaModel<T> {

    @Override
    public ResourceLocation getModelResource(T petEntity) {
        return ResourceLocation.fromNamespaceAndPath(
                "dragonminez",
                "geo/entity/sagas/gt/" + petEntity.getGeckolibModelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T petEntity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(petEntity.m_6095_());
        String path = entityId.m_135815_();
        int variant = petEntity.getTextureVariant();
        // La variante 0 usa la textura sin sufijo
        String suffix = variant == 0 ? "" : "_" + variant;
        // Example: variant 2 of entity path "x" gives "textures/entity/sagas/gt/x_2.png".
        return ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "textures/entity/sagas/gt/" + path + suffix + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T petEntity) {
        return ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "animations/entity/sagas/gt/gt_skills.animation.json");
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(T petEntity) {
        ResourceLocation[] base = super.getAnimationResourceFallbacks(petEntity);
        // There is one slot more than the inherited list: with 2 inherited fallbacks the result
        // has 3, and those 2 sit at indices 1 and 2.
        ResourceLocation[] out = new ResourceLocation[base.length + 1];
        // La animacion principal del modelo base va delante de los respaldos heredados
        out[0] = super.getAnimationResource(petEntity);
        // Copying from index 1 keeps slot 0 for the base model's main animation.
        System.arraycopy(base, 0, out, 1, base.length);
        return out;
    }
}
