package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.config.RealidadesConfig;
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
 * Ligação das regras ao ciclo do servidor:
 * <ul>
 *   <li>{@link ServerAboutToStartEvent}: resolve a pasta da config, carrega {@code regras.json} e
 *       {@code divergencias.json} (via {@link RegrasDados}), regista as regras no
 *       {@link RealidadesModulos} e, uma vez, regista o ouvinte {@link RegrasEventos}
 *       (dano/morte/bloqueio) no bus de jogo;</li>
 *   <li>{@link ServerStoppedEvent}: esquece o estado de sessão das regras.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RegrasBoot {

	/**
	 * This guard means a second server start in the same JVM does not register RegrasEventos on
	 * the game bus again.
	 */
	private static boolean eventos = false;

	private RegrasBoot() {}

	/** Se a pasta da config não puder ser obtida, usa {@code config/dragonminez/realidades}. */
	@SubscribeEvent
	public static void aoPreparar(ServerAboutToStartEvent event) {
		// When RealidadesChave.jvm() is false, nothing is loaded, registered or installed.
		if (!RealidadesChave.jvm()) return;

		Path pasta = null;
		// Any RuntimeException or LinkageError from the config is swallowed, and the folder below
		// is used instead.
		try {
			pasta = RealidadesConfig.pasta();
		} catch (RuntimeException | LinkageError ignored) {}
		if (pasta == null) {
			pasta = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("realidades");
		}

		// The data is loaded before the rules are registered. Warnings are only logged and never
		// stop startup.
		String avisos = RegrasDados.carregar(pasta);
		if (!avisos.isEmpty()) RegrasLog.aviso("regras: {}", avisos);

		RealidadesModulos.registrarRegras(RegrasRealidades.INSTANCIA);

		GravidadeModo.instalar();

		if (!eventos) {
			eventos = true;
			MinecraftForge.EVENT_BUS.register(RegrasEventos.class);
		}

		RegrasLog.info("Realidades: regras prontas ({} regras, {} Divergências)",
				Regras.IDS.size(), Divergencias.IDS.size());
	}

	@SubscribeEvent
	public static void aoParar(ServerStoppedEvent event) {
		// Only session state is cleared. The loaded JSON and the eventos flag stay for the next
		// start.
		SubidaRegras.esquecerTudo();
		GravidadeModo.limparServidor();
	}
}
