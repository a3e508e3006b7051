/*
 * Connects the challenge system to mod startup. During common setup it queues creation of the
 * network channel and logs the channel id. A nested subscriber loads the challenge data when the
 * server starts.
 */
package com.dragonminez.champions.desafios;

import com.dragonminez.champions.desafios.comum.DsIds;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.mojang.logging.LogUtils;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DsIntegracao {

    private DsIntegracao() {}

    @SubscribeEvent
    public static void comum(FMLCommonSetupEvent e) {
        // enqueueWork runs the lambda on the main thread after the parallel setup phase, not on
        // the setup worker thread.
        e.enqueueWork(() -> {
            DsRede.canal();
            LogUtils.getLogger().info("[Desafios] canal {} v{} registrado", DsIds.CANAL, "1");
        });
    }

    /**
     * No bus is named here, so this class listens on the default Forge game bus, which is where
     * ServerStartingEvent is posted.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez")
    public static final class Servidor {

        private Servidor() {}

        @SubscribeEvent
        public static void iniciando(ServerStartingEvent e) {
            DsDados.carregar();
        }
    }
}
