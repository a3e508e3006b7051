package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.ChampionsDaimaSagaEntity;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

/**
 * Modelo de las entidades del Saga Daima. Hereda todo del {@link DBSagaModel}
 * y añade al final de las animaciones heredadas dos archivos mas:
 * <ol>
 *     <li>{@code entity/sagas/daima_exclusive.animation.json}.</li>
 *     <li>{@code entity/sagas/gt/gt_skills.animation.json}, compartido
 *         con {@link GtSagaModel}.</li>
 * </ol>
 */
public final class DaimaSagaModel<T extends ChampionsDaimaSagaEntity> extends DBSagaModel<T> {

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(T petEntity) {
        ResourceLocation[] base = super.getAnimationResourceFallbacks(petEntity);
        // Inherited fallbacks keep their order and the two files go on the end: with 3 inherited
        // entries the result has 5, the new ones at indices 3 and 4.
        ResourceLocation[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length]     = ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "animations/entity/sagas/daima_exclusive.animation.json");
        // This file is also GtSagaModel's main animation.
        out[base.length + 1] = ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "animations/entity/sagas/gt/gt_skills.animation.json");
        return out;
    }
}
