package com.dragonminez.champions.torneio.blocos.cliente;

import com.dragonminez.champions.torneio.blocos.TorneioBlocos;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Liga o lado do cliente das estátuas: o renderer do bloco, a poda do boneco e a limpeza na saída. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlocosClienteSetup {

    private BlocosClienteSetup() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(TorneioBlocos.ESTATUA_TIPO.get(), EstatuaRenderer::new);
    }

    /**
     * Evita segurar o boneco da estátua para sempre: poda o boneco ocioso a cada tick e descarta tudo (inclusive a
     * capability do manequim) quando o jogador sai do servidor.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Limpeza {

        private Limpeza() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            // ClientTickEvent fires at both START and END, so checking the phase runs the prune
            // once per tick instead of twice.
            if (e.phase == TickEvent.Phase.END) {
                EstatuaManequim.podar();
            }
        }

        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            // Discarding on logout invalidates the dummy's capability and drops its renderer cache
            // entry before the client world goes away.
            EstatuaManequim.limpar();
        }
    }
}
