/*
 * Checks what a journey-linked player gets on a started client: the hint plate, the conversation
 * screen and the graduation scene. Each test builds its player with naJornada, triggers one
 * journey call by name and steps server and client together with passos so the packets arrive. It
 * then checks the client state and stops the host in a finally block.
 */
package com.dragonminez.champions.tutorial.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.tutorial.ChampionsJornadaApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** What the journey sends a player on the started client: the hint plate, the journey conversation screen and the graduation scene. */
class JornadaClienteJobTest {

	@Test
	void aHintShowsItsPlate() throws Exception {
		Launcher host = naJornada("Dicas");
		try {
			// The plate must be absent first, so a later true comes from this hint alone.
			assertFalse(DicasCliente.placaNaTela());
			assertEquals("ok", ChampionsJornadaApi.dica("JornadaDicas", "morte", false));
			// Five paired ticks give the hint packet time to reach the client.
			passos(host, 5);
			Minecraft mc = Minecraft.m_91087_();
			// A GUI post-render event is posted directly, so the plate drawing runs without a real
			// frame loop.
			MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.m_91268_(), new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0F));
			assertTrue(DicasCliente.placaNaTela(), "the hint plate was not drawn");
		} finally {
			host.stop();
		}
	}

	@Test
	void aConversationOpensTheJourneysConversationScreen() throws Exception {
		Launcher host = naJornada("Conversa");
		try {
			assertEquals("ok", ChampionsJornadaApi.conversa("JornadaConversa", "vitoria", ""));
			// Forty steps sleep at least 800 ms in total while the screen opens.
			passos(host, 40);
			assertTrue(ConversaTela.comRoteiro(Minecraft.m_91087_().f_91080_), String.valueOf(Minecraft.m_91087_().f_91080_));
		} finally {
			// Clearing the screen keeps the conversation screen from lasting past this test.
			Minecraft.m_91087_().m_91152_(null);
			host.stop();
		}
	}

	@Test
	void theGraduationScenePlays() throws Exception {
		Launcher host = naJornada("Cena");
		try {
			assertEquals("ok", ChampionsJornadaApi.cena("JornadaCena", "graduacao"));
			passos(host, 10);
			assertTrue(JornadaCenas.apresentando(), "the graduation scene is not playing");
		} finally {
			host.stop();
		}
	}

	/** A player with a character on the started client, linked to the journey. */
	private static Launcher naJornada(String nome) throws Exception {
		// The language file is written before the client starts, with language set to en_us and
		// marked as configured.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Jornada" + nome, 0);
		// The created-character flag is set before the client connects.
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		// The journey is turned on by the profile name, which is Jornada followed by the given
		// suffix.
		assertEquals("ok", ChampionsJornadaApi.ligar(p.m_36316_().getName()));
		passos(host, 5);
		return host;
	}

	/**
	 * Each step ticks the server, then the client, then sleeps 20 ms. For n of 5, that is five
	 * server ticks, five client ticks and at least 100 ms of waiting.
	 */
	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
