/*
 * Wires the cajado feature at common setup on the mod event bus: it installs the port and the
 * network receiver, then the kit hook (given CajadoServico::emSessao) and the capricho hooks.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.sintonia.cajado.CajadoPortas;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CajadoBoot {
    private CajadoBoot() { }
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        instalar();
        GanchosMacios.instalarKitCheio(CajadoServico::emSessao);
        GanchosMacios.instalarCaprichos();
    }

    /** Instala a porta do cajado e o receptor de rede. */
    public static void instalar() {
        CajadoPortas.instalar(PortaCajado.INSTANCIA);
        // Incoming cajado network messages are handed to PortaCajado::receber, the same class as
        // the installed port.
        SintoniaRedeSaga.instalarCajado(PortaCajado::receber);
    }
}
