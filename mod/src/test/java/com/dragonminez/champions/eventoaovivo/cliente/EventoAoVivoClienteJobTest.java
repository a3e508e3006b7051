/*
 * Starts a client host for each test and uses naSessao to connect a player with a created
 * character, start a test session at 18.5 s through an admin, and tick server and client until
 * EvCliente reports a session. The first test compares the client's clock and its sampled script
 * state with the server's session. The second renders the evento_hud overlay directly and reads
 * EvCoreHud's flag for the show's top zone, before and after the session is cancelled. Sessions
 * are cancelled and the host stopped in finally.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvSessao;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import org.junit.jupiter.api.Test;

/** The client follows the show the server runs: the session's packets and the script give it the window being played, and the event HUD shows its meter. */
class EventoAoVivoClienteJobTest {

	/** A player on the started client, in a test session of the show from 18.5 s (the flight windows, 18-24 s). */
	private static ServerPlayer naSessao(Launcher host, String nome) throws InterruptedException {
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer admin = Palco.jogador(host.server(), nome + "Adm", 2);
		ServerPlayer p = Palco.jogador(host.server(), nome, 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// The client connects before the session starts, so the session's packets can reach it.
		Launcher.connectClient(p);
		assertEquals(1, Launcher.runCommand(admin, "/eventoadm teste 18.5 " + nome));
		// Up to 40 rounds of 50 ms, each with one server tick and one client tick, ending once the
		// client is in session. The callers check afterwards whether the session arrived.
		for (int i = 0; i < 40 && !EvCliente.emSessao(); i++) {
			Thread.sleep(50);
			Launcher.tick(host.server());
			Launcher.clientTick();
		}
		return p;
	}

	@Test
	void theClientPlaysTheWindowOfTheSessionItWasSent() throws InterruptedException {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = naSessao(host, "Plateia");
		try {
			assertTrue(EvCliente.emSessao() && EvCliente.ativo(), "the client has no running show");
			EvSessao s = EvAgenda.testes().stream().filter(x -> x.publico.contains(p.m_20148_())).findFirst().orElseThrow();
			// The client's clock must be within half a second of the server's.
			assertEquals(s.t(), EvCliente.t(), 0.5, "the client's show clock is off the server's");
			// Samples the script at the client's own time. The interaction found must share its id
			// with the beat, and the beat's mode must be JOGO.
			EvMotor.Amostra a = EvCliente.amostrar(EvCliente.t());
			assertNotNull(a.inter);
			// each window is played in its game beat
			assertEquals(a.inter.id(), a.beat.id());
			assertEquals("JOGO", a.beat.modo());
		} finally {
			EvAgenda.cancelarTeste(host.server(), p.m_20148_());
			host.stop();
		}
	}

	@Test
	void theEventHudDrawsTheWindowsMeter() throws InterruptedException {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = naSessao(host, "Painel");
		try {
			Minecraft mc = Minecraft.m_91087_();
			var hud = GuiOverlayManager.findOverlay(new ResourceLocation("dragonminez", "evento_hud"));
			assertNotNull(hud, "evento_hud is not registered");
			boolean visivel = false;
			// Renders into a 320 by 240 frame up to three times, 100 ms apart, stopping once the
			// top zone has been drawn.
			for (int i = 0; i < 3 && !visivel; i++) {
				hud.overlay().render(new ForgeGui(mc), new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.0F, 320, 240);
				visivel = EvCoreHud.topoDoShowVisivel();
				Thread.sleep(100);
			}
			assertTrue(visivel, "the HUD's top zone was not drawn");
			EvAgenda.cancelarTeste(host.server(), p.m_20148_());
			// A client tick and a 300 ms wait let the client take in the session's end before the
			// last render.
			Launcher.clientTick();
			Thread.sleep(300);
			hud.overlay().render(new ForgeGui(mc), new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.0F, 320, 240);
			assertFalse(EvCoreHud.topoDoShowVisivel(), "the HUD still draws after the show ended");
		} finally {
			EvAgenda.cancelarTeste(host.server(), p.m_20148_());
			host.stop();
		}
	}
}
