/*
 * Registers the shared saga renderer, DBSagasRenderer, on client start-up. It does this for every
 * entity type held in the TIPOS maps of RofEntidades and RofAzuis, so each of those types draws
 * through that one renderer.
 */
package com.dragonminez.champions.sagarof.lutas.cliente;

import com.dragonminez.champions.sagarof.lutas.RofAzuis;
import com.dragonminez.champions.sagarof.lutas.RofEntidades;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RofDesenho {

    private RofDesenho() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers evento) {
        for (EntityType<? extends DBSagasEntity> tipo : RofEntidades.TIPOS.values()) {
            registrar(evento, tipo);
        }
        for (EntityType<? extends DBSagasEntity> tipo : RofAzuis.TIPOS.values()) {
            registrar(evento, tipo);
        }
    }

    /**
     * The type parameter captures the wildcard from the loop, so the constructor reference matches
     * EntityType<T>. Passing the wildcard type straight to registerEntityRenderer would not
     * type-check.
     */
    private static <T extends DBSagasEntity> void registrar(EntityRenderersEvent.RegisterRenderers evento, EntityType<T> tipo) {
        evento.registerEntityRenderer(tipo, DBSagasRenderer::new);
    }
}
