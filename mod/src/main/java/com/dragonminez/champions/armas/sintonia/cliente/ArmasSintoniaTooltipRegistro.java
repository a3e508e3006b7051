/*
 * Registers ArmasSintoniaBlocoRender on the client mod bus as the renderer for Bloco, so tooltip
 * components added as Bloco can be drawn.
 */
package com.dragonminez.champions.armas.sintonia.cliente;

import com.dragonminez.champions.armas.sintonia.ArmasSintoniaVista;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ArmasSintoniaTooltipRegistro {
    private ArmasSintoniaTooltipRegistro() {
    }

    @SubscribeEvent
    public static void aoRegistrarComponentes(
            RegisterClientTooltipComponentFactoriesEvent e) {
        // Each Bloco found in a tooltip gets its own renderer, built with that Bloco.
        e.register(ArmasSintoniaVista.Bloco.class, ArmasSintoniaBlocoRender::new);
    }
}
