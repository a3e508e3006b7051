/*
 * Loads the divine ultimates config from the dragonminez config folder when a server starts, and
 * logs a warning if loading reports a problem.
 */
package com.dragonminez.champions.ultimates.divinas.familias.servidor;

import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Carrega a config das ultimates divinas da pasta do servidor quando ele sobe. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimatesDivinasEventos {

    private static final Logger LOGGER = LogUtils.getLogger();

    private UltimatesDivinasEventos() {}

    /** A pasta da config: config/dragonminez. */
    public static Path pasta() {
        // Only resolves the path under the Forge config directory; it does not create the folder.
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    /**
     * Runs on every server start, so a newly started server always gets a freshly loaded config.
     */
    @SubscribeEvent
    public static void aoSubir(ServerStartingEvent evento) {
        // A non-empty result is a problem message; the server keeps starting either way.
        String erro = ConfigUltimatesDivinas.carregar(pasta());
        if (!erro.isEmpty()) LOGGER.warn("[ultimates divinas] {}", erro);
    }
}
