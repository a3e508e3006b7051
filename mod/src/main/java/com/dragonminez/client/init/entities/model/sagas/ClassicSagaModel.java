/*
 * Picks the model and animation files for classic saga entities and defers every other case to
 * DBSagaModel. Three named models load from the classic folder. The kid Goku entity type gets its
 * own animation file, and the parent's animation is placed first in its fallback list.
 */
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

public class ClassicSagaModel<T extends DBSagasEntity> extends DBSagaModel<T> {

    @Override
    public ResourceLocation getModelResource(T entity) {
        String name = entity.getGeckolibModelName();
        // For example, "saga_goku" maps to
        // dragonminez:geo/entity/sagas/classic/saga_goku.geo.json; any other name uses the
        // parent's lookup.
        if (name.equals("saga_goku") || name.equals("saga_piccolo") || name.equals("saga_videl")) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "geo/entity/sagas/classic/" + name + ".geo.json");
        }
        return super.getModelResource(entity);
    }

    @Override
    public ResourceLocation getAnimationResource(T entity) {
        if (entity.m_6095_() == MainEntities.SAGA_KID_GOKU.get()) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/sagas/classic_kid_goku.animation.json");
        }
        return super.getAnimationResource(entity);
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(T entity) {
        ResourceLocation[] inherited = super.getAnimationResourceFallbacks(entity);
        // Only kid Goku changes the list, since it is the only type whose primary animation is
        // overridden.
        if (entity.m_6095_() != MainEntities.SAGA_KID_GOKU.get()) {
            return inherited;
        }
        // The copy grows the array by one slot, and the inherited entries then shift right so
        // index 0 can hold the parent's primary animation; inherited [A, B] becomes [parent, A,
        // B].
        ResourceLocation[] result = Arrays.copyOf(inherited, inherited.length + 1);
        System.arraycopy(inherited, 0, result, 1, inherited.length);
        result[0] = super.getAnimationResource(entity);
        return result;
    }
}
