package com.dragonminez.champions.sagarof.figurantes.cliente;

import com.dragonminez.champions.sagarof.figurantes.FiguranteEntity;
import com.dragonminez.champions.sagarof.figurantes.RofFigurantes;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registro no cliente: um {@link FiguranteDesenho} por ficha registrada e o
 * {@link FiguranteLuz} como reload listener.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FigurantesCliente {

    private FigurantesCliente() {
    }

    @SubscribeEvent
    public static void desenhos(EntityRenderersEvent.RegisterRenderers ev) {
        for (RofFigurantes.Ficha ficha : RofFigurantes.fichas()) {
            // This relies on RofFigurantes.registrar having filled TIPOS first. A ficha with no
            // registered type is skipped and gets no renderer.
            EntityType<FiguranteEntity> tipo = RofFigurantes.TIPOS.get(ficha.id());
            if (tipo != null) {
                // The lambda captures this iteration's ficha, so each type gets a renderer for its
                // own family and model.
                ev.registerEntityRenderer(tipo, ctx -> new FiguranteDesenho(ctx, ficha));
            }
        }
    }

    /** Recarrega o peso da luz junto com os recursos do cliente. */
    @SubscribeEvent
    public static void recargas(RegisterClientReloadListenersEvent ev) {
        // The weight lives in static fields, so this instance holds no state of its own.
        ev.registerReloadListener(new FiguranteLuz());
    }
}
