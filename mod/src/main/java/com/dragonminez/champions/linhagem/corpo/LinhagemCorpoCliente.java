/*
 * Client-only mod-bus subscriber that, when renderers are being registered, binds the
 * mechanic-body entity type to its renderer, but only if that type was registered.
 */
package com.dragonminez.champions.linhagem.corpo;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renderizadores dos corpos de mecânica — client-only. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LinhagemCorpoCliente {

    private LinhagemCorpoCliente() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The guard keeps tipo() from being called while LinhagemCorpos reports the type as
        // unregistered.
        if (LinhagemCorpos.registrado()) event.registerEntityRenderer(LinhagemCorpos.tipo(), LinhagemCorpoRenderer::new);
    }
}
