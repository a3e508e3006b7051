package com.dragonminez.champions.treinamentomental.cliente.render;

import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderer do vilão, com a textura de {@link VilaoMentalModel#getTextureResource}. Camadas extras
 * entram por {@link #CAMADAS}, lida na criação de cada instância.
 */
public class VilaoMentalRenderer extends DBSagasRenderer<MenteVilaoEntity> {

    /** Fábricas de camada, na ordem de registro; cada uma recebe este renderer e pode devolver null. */
    public static final List<Function<VilaoMentalRenderer, GeoRenderLayer<MenteVilaoEntity>>>
            CAMADAS = new CopyOnWriteArrayList<>();

    public VilaoMentalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VilaoMentalModel(), true);
        // The list is iterated only here. A factory added after a renderer exists never reaches
        // that instance. CopyOnWriteArrayList lets registration happen during this loop without a
        // ConcurrentModificationException.
        for (var fabrica : CAMADAS) {
            try {
                // The factory receives this renderer after the superclass constructor and after
                // the layers from earlier factories. A throwing factory is skipped, and the later
                // ones still run.
                GeoRenderLayer<MenteVilaoEntity> camada = fabrica.apply(this);
                if (camada != null) addRenderLayer(camada);
            } catch (RuntimeException ignorado) {
                // camada com problema não impede o vilão de aparecer
            }
        }
    }

    @Override
    public void m_7392_(MenteVilaoEntity vilao, float yaw, float tick, PoseStack ps,
                        MultiBufferSource buf, int luz) {
        if (vilao.escondido()) return; // vilão escondido não é desenhado
        super.m_7392_(vilao, yaw, tick, ps, buf, luz);
    }

}
