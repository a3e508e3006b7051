package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.prototipos.PrototiposConfig;
import com.dragonminez.champions.realidades.prototipos.PrototiposEventos;
import com.dragonminez.champions.realidades.prototipos.PrototiposModulo;
import com.dragonminez.champions.realidades.servidor.RealidadesChave;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;

import java.nio.file.Path;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Registra os módulos de salas e Protótipos ao iniciar o servidor, assina os
 * eventos uma única vez e limpa o estado da JVM quando o servidor para.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SalasBoot {
    private SalasBoot() {}
    /** Os eventos já foram registrados no barramento. */
    private static boolean eventos;

    @SubscribeEvent
    public static void aoPreparar(ServerAboutToStartEvent ev) {
        // Nothing below runs unless RealidadesChave.jvm() is true, including module and event
        // registration.
        if (!RealidadesChave.jvm()) return;
        // define a pasta de configuração antes de recarregar os dados
        Path pasta = RealidadesConfig.pasta();
        // The folder must be set before the two recarregar calls, which read from it. The fallback
        // is dragonminez/realidades inside the Forge config directory.
        DadosJar.pastaConfig = pasta != null ? pasta
                : FMLPaths.CONFIGDIR.get()
                        .resolve("dragonminez").resolve("realidades");
        SalasConfig.DADOS.recarregar();
        PrototiposConfig.DADOS.recarregar();
        ConteudoRealidade.esquecer();
        RealidadesModulos.registrarSalas(SalasModulo.INSTANCIA);
        RealidadesModulos.registrarPrototipos(PrototiposModulo.INSTANCIA);
        // The flag limits bus registration to the first server start in this JVM. Later starts
        // only reload data and register the modules again.
        if (!eventos) {
            eventos = true;
            MinecraftForge.EVENT_BUS.register(SalasEventos.class);
            MinecraftForge.EVENT_BUS.register(PrototiposEventos.class);
        }
        DadosJar.LOG.info("[Realidades] salas e Protótipos (rl2a) registrados");
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent ev) {
        // This clears static state so the next server start in the same JVM does not see rooms,
        // bosses or prototypes from the previous one. It has no jvm() check, so it always runs.
        SalasAtivas.limpar();
        ChefeMc.CHEFES.clear();
        PrototiposModulo.INSTANCIA.esquecerTudo();
    }
}
