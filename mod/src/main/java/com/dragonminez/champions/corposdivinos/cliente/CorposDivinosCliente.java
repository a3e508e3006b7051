/*
 * On the client only, and on the mod event bus, answers the renderer registration event by tying
 * each of the six body entity types to a renderer factory; each factory is a constructor
 * reference, so every spawned entity of a type gets a renderer built from the context the event
 * supplies.
 */
package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Liga os desenhadores de {@link CorposDivinosEntidades}. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CorposDivinosCliente {

    private CorposDivinosCliente() {}

    @SubscribeEvent
    public static void desenhos(EntityRenderersEvent.RegisterRenderers e) {
        // trio do Bills: o mesmo desenho para os tres tipos
        e.registerEntityRenderer(CorposDivinosEntidades.BILLS, BillsCorpoDesenho::new);
        e.registerEntityRenderer(CorposDivinosEntidades.BILLS_IRRITADO, BillsCorpoDesenho::new);
        e.registerEntityRenderer(CorposDivinosEntidades.BILLS_SERIO, BillsCorpoDesenho::new);
        e.registerEntityRenderer(CorposDivinosEntidades.WHIS, WhisCorpoDesenho::new);
        // Bubbles and Gregory share one renderer class; its model tells them apart per entity
        // through bubbles(), so both types can point at the same constructor.
        e.registerEntityRenderer(CorposDivinosEntidades.BUBBLES, MascoteDesenho::new);
        e.registerEntityRenderer(CorposDivinosEntidades.GREGORY, MascoteDesenho::new);
    }
}
