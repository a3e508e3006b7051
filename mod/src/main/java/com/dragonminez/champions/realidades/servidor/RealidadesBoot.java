/*
 * Forge event hooks that bring the feature up on the server, and do nothing when the JVM switch
 * turns it off. Command registration and server preparation are both gated this way. Preparation
 * loads config, then the map from the config folder, then the installation state. It then points
 * the network handler at `RealidadesServico.acao` and registers the service's own event handlers.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesRede;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RealidadesBoot {

    /**
     * Static, so it outlives a single server. Later about-to-start events in the same JVM then
     * skip registering `RealidadesServico` on the event bus a second time.
     */
    private static boolean registrado = false;

    private RealidadesBoot() {}

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        if (!RealidadesChave.jvm()) return;
        RealidadesComandos.registrar(event.getDispatcher());
    }

    @SubscribeEvent
    public static void aoPreparar(ServerAboutToStartEvent event) {
        if (!RealidadesChave.jvm()) {
            RealidadesLog.info("Realidades: desligado pela JVM (-D{}=false)", RealidadesChave.PROPRIEDADE);
            return;
        }

        // Config must load first, because the map is read from `RealidadesConfig.pasta()`. Each
        // loader returns a warning text, and "" means nothing to report.
        String avisoCfg = RealidadesConfig.carregar(FMLPaths.CONFIGDIR.get());
        if (!avisoCfg.isEmpty()) RealidadesLog.aviso("config: {}", avisoCfg);
        String avisoMapa = RealidadesMapa.carregar(RealidadesConfig.pasta());
        if (!avisoMapa.isEmpty()) RealidadesLog.aviso("mapa: {}", avisoMapa);

        RealidadesInstalacao.carregar(event.getServer());
        // Set again on every server start, unlike the bus registration.
        RealidadesRede.definirTratadorServidor(RealidadesServico::acao);

        if (!registrado) {
            registrado = true;
            MinecraftForge.EVENT_BUS.register(RealidadesServico.class);
        }
        // Reached only when the JVM switch is on, so this line reports only the `ativo` flag from
        // the config file.
        RealidadesLog.info("Realidades: chave {}",
                RealidadesConfig.geral().ativo ? "LIGADA" : "desligada (geral.json \"ativo\": false)");
    }
}
