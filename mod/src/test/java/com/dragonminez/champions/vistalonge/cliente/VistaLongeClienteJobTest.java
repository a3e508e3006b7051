package com.dragonminez.champions.vistalonge.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.vistalonge.VlServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A view switched on around a player on the started client: the client takes the offered radius and the server streams the view's chunks past the vanilla distance. */
class VistaLongeClienteJobTest {

	@Test
	void theClientTakesTheOfferedRadiusAndTheViewsChunksArrive() throws InterruptedException {
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Longe", 2);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		try {
			assertEquals(1, Launcher.runCommand(p, "/vistalonge raio vlonge 0 0 256"));
			assertEquals(1, Launcher.runCommand(p, "/vistalonge ligar vlonge 60"));
			for (int i = 0; i < 60; i++) {
				Launcher.tick(host.server());
				Launcher.clientTick();
				Thread.sleep(20);
			}
			assertTrue(VlCliente.ativa() && VlCliente.raio() > host.server().getPlayerList().m_11312_(), VlCliente.status());
			String status = VlServico.status(host.server(), "");
			Matcher enviados = Pattern.compile("(\\d+) chunk\\(s\\) enviados").matcher(status);
			assertTrue(enviados.find() && Integer.parseInt(enviados.group(1)) > 0, status);
			assertTrue(VlServico.status(host.server(), "vlonge").endsWith("· 1 receptor(es)"), VlServico.status(host.server(), "vlonge"));
		} finally {
			Launcher.runCommand(p, "/vistalonge remover vlonge");
			host.stop();
		}
	}
}
