/*
 * Wires up the combat client on the mod event bus. At client setup it routes AmanhecerS2C combat
 * packets to AmCombateCliente.receber. It also registers the AmCombateHud drawing as an overlay
 * placed above all other GUI overlays.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.AmanhecerS2C;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmCombateSetup {

    private AmCombateSetup() {}

    /** Routes combat packets to {@link AmCombateCliente}. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evento) {
        AmanhecerS2C.RECEPTOR_COMBATE = AmCombateCliente::receber;
    }

    /** Desenha a HUD de combate por cima de tudo. */
    @SubscribeEvent
    public static void camadas(RegisterGuiOverlaysEvent evento) {
        evento.registerAboveAll("amanhecer_combate", AmCombateHud::desenhar);
    }
}
