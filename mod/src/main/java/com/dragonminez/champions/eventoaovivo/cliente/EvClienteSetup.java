/*
 * Registers the client's special effects for the dimension dragonminez:evento, which is the same
 * id that EvCliente.naDimensaoDoEvento checks, on the mod event bus.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bus MOD do cliente — o registo dos efeitos da dimensão do evento. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvClienteSetup {
    private EvClienteSetup() {}

    @SubscribeEvent
    public static void efeitos(RegisterDimensionSpecialEffectsEvent e) {
        // Each time this event fires, a new EvEfeitosDimensao instance is created and tied to that
        // id.
        e.register(new ResourceLocation("dragonminez", "evento"), new EvEfeitosDimensao());
    }
}
