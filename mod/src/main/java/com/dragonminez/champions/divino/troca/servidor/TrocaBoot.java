package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.champions.divino.troca.ConfigTroca;
import com.dragonminez.champions.divino.troca.GanchoSessao;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Liga o motor de troca do servidor no setup comum.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TrocaBoot {

    private TrocaBoot() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // The result is ignored here; a disabled swap just leaves the four hooks uninstalled.
        instalar();
    }

    /**
     * Instala as quatro portas do motor.
     *
     * @return se o motor foi instalado; falso quando a troca está desligada na JVM.
     */
    public static boolean instalar() {
        // When the swap is disabled for the JVM, none of the four hooks is installed.
        if (ConfigTroca.desligadaNaJvm()) return false;
        Patamar2Portas.instalarTroca(TrocaServico.PORTA);
        LadosDivinos.instalarFonteTroca(TrocaServico.FONTE);
        // The key handler is passed as a method reference, so the network side calls
        // TrocaServico.tecla directly.
        DivinoRedeSaga.instalarTroca(TrocaServico::tecla);
        GanchoSessao.instalar(TrocaServico.OUVINTE);
        return true;
    }
}
