/*
 * On the client only, binds each of the three super-arc boss entity types to the shared
 * DBSagasRenderer. It reads the static type fields in SuperEntidades, so it depends on the entity
 * registration event having filled them before renderers are registered.
 */
package com.dragonminez.champions.sagasuper.cliente;

import com.dragonminez.champions.sagasuper.SuperEntidades;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SuperDesenho {

    private SuperDesenho() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers renderers) {
        renderers.registerEntityRenderer(SuperEntidades.GOKU_DEUS, DBSagasRenderer::new);
        renderers.registerEntityRenderer(SuperEntidades.YAMOSHI, DBSagasRenderer::new);
        renderers.registerEntityRenderer(SuperEntidades.YAMOSHI_DEUS, DBSagasRenderer::new);
    }
}
