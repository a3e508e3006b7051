package com.dragonminez.champions.eventoaovivo.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvSessao;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The client follows the show the server runs: the session's packets and the script give it the window being played. */
class EventoAoVivoClienteJobTest {

	@Test
	void theClientPlaysTheWindowOfTheSessionItWasSent() throws InterruptedException {
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer admin = Palco.jogador(host.server(), "PlateiaAdm", 2);
		ServerPlayer p = Palco.jogador(host.server(), "Plateia", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		try {
			assertEquals(1, Launcher.runCommand(admin, "/eventoadm teste 18.5 Plateia"));
			for (int i = 0; i < 40 && !EvCliente.emSessao(); i++) {
				Thread.sleep(50);
				Launcher.tick(host.server());
				Launcher.clientTick();
			}
			assertTrue(EvCliente.emSessao() && EvCliente.ativo(), "the client has no running show");
			EvSessao s = EvAgenda.testes().stream().filter(x -> x.publico.contains(p.m_20148_())).findFirst().orElseThrow();
			assertEquals(s.t(), EvCliente.t(), 0.5, "the client's show clock is off the server's");
			// the flight windows 18-24 s of the script: each window is played in its game beat
			EvMotor.Amostra a = EvCliente.amostrar(EvCliente.t());
			assertNotNull(a.inter);
			assertEquals(a.inter.id(), a.beat.id());
			assertEquals("JOGO", a.beat.modo());
		} finally {
			EvAgenda.cancelarTeste(host.server(), p.m_20148_());
			host.stop();
		}
	}
}
