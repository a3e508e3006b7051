package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.ArmasEntidadesCliente;
import com.dragonminez.champions.armas.cliente.ArmasExtras;
import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightScreen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Ligação do visual das armas no arranque do cliente: renderizador do crescente, ponte de FX,
 * handler da cena, ecrã de luta, desenho do Ki na mão e leitura dos dados de FX.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArmasFxSetup {

    private ArmasFxSetup() {
    }

    @SubscribeEvent
    public static void aoSetup(FMLClientSetupEvent event) {
        // Set directly in the event handler, before the deferred work below runs.
        ArmasEntidadesCliente.RENDERIZADOR = FxCrescenteRender::new;
        // Deferred to the main thread and run in this order, so the data read by FxDados.ler comes
        // after every hook is registered.
        event.enqueueWork(() -> {
            ArmasExtras.registrar(FxPonte.INSTANCIA);
            FightClientNet.register(13, ArmasCenaCliente::aceitar);
            FightScreen.paint(ArmasCenaCliente.tela(), 45, ArmasCenaCliente.tela());
            ArmasMaoCliente.desenhoKi(FxPonte::desenhoKi);
            ArmasMaoCliente.desenhoKiMao(FxPonte::desenhoKiMao);
            FxDados.ler();
        });
    }

}
