/*
 * Model for ExecutorApagadoEntity that returns one fixed animation file, the apagado clip set
 * under executor_vazio, for every instance; everything else is inherited from DBSagaModel.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorApagadoEntity;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ExecutorApagadoModel extends DBSagaModel<ExecutorApagadoEntity> {

    private static final ResourceLocation CLIPES = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/executor_vazio/apagado.animation.json");

    @Override
    public ResourceLocation getAnimationResource(ExecutorApagadoEntity animatable) {
        return CLIPES;
    }
}
