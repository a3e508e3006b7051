/*
 * Renders ExecutorApagadoEntity with ExecutorApagadoModel plus an AutoGlowingGeoLayer. It passes
 * the parent renderer's packed overlay and maximum death rotation through BossSemVermelho before
 * use. Both getPackedOverlay overloads are overridden, so the result is the same whichever one the
 * rendering code calls.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorApagadoEntity;
import com.dragonminez.champions.bossfight.client.BossSemVermelho;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

@OnlyIn(Dist.CLIENT)
public class ExecutorApagadoRenderer extends DBSagasRenderer<ExecutorApagadoEntity> {

    public ExecutorApagadoRenderer(EntityRendererProvider.Context context) {
        super(context, new ExecutorApagadoModel(), false);
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public int getPackedOverlay(ExecutorApagadoEntity animatable, float u) {
        return BossSemVermelho.overlay(super.getPackedOverlay(animatable, u));
    }

    @Override
    public int getPackedOverlay(ExecutorApagadoEntity animatable, float u, float partialTick) {
        return BossSemVermelho.overlay(super.getPackedOverlay(animatable, u, partialTick));
    }

    @Override
    protected float getDeathMaxRotation(ExecutorApagadoEntity entity) {
        return BossSemVermelho.morteMax(super.getDeathMaxRotation(entity));
    }
}
