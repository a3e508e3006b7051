/*
 * Ties the colossi to the space-fauna client: on client setup the single instance is registered
 * through FaunaEspacoCliente.desenho, queued with enqueueWork so it runs on the main thread. Each
 * list update only calls FaunaColossos.aoLista, without passing which entries changed, and both
 * logout and aoLimpar clear the colossi through FaunaColossos.limpar.
 */
package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.dragonminez.champions.fauna.espaco.FaunaClienteDesenho;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaS2C;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Liga o colosso ao ciclo de vida da fauna-espaço: registra o {@link
 * FaunaClienteDesenho} e, ao desconectar, limpa os colossos. Cliente puro.
 */
public final class FaunaColossosPonte implements FaunaClienteDesenho {

    /**
     * Sole instance, since the constructor is private.
     */
    static final FaunaColossosPonte INSTANCIA = new FaunaColossosPonte();

    private FaunaColossosPonte() {}

    /**
     * Client-only listener on the mod bus, where the setup event fires.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {

        private Registro() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> FaunaEspacoCliente.desenho(INSTANCIA));
        }
    }

    /**
     * Client-only listener on the default game bus, where the logout event fires.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Jogo {

        private Jogo() {}

        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            // Clears the colossi on logout so none carry over into the next world.
            FaunaColossos.limpar();
        }
    }

    @Override
    public void aoLista(List<FaunaListaS2C.Item> mudou, List<Integer> saiu, boolean completa) {
        // Full and partial lists are handled alike, and the changed and removed entries are not
        // passed on.
        FaunaColossos.aoLista();
    }

    @Override
    public void aoLimpar() {
        FaunaColossos.limpar();
    }
}
