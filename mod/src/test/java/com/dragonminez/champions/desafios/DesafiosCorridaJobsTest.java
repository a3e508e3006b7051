package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.visual.hud.DsTelaEscolha;
import com.dragonminez.champions.desafios.visual.hud.DsTelaResultado;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A Last Stand run played from the client: the ready key J, a gift picked with key 1, the result screen's FICAR. */
class DesafiosCorridaJobsTest {

	private Launcher host;
	private MinecraftServer server;
	private ServerPlayer admin;

	/** A run of sobrevivencia_1 (its built-in plan) with one player, who plays it on the client. */
	private ServerPlayer corrida(String run, String nome) throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		host = Launcher.startClient("Visitor");
		server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, nome, 0);
		Launcher.connectClient(p);
		admin = Palco.jogador(server, nome + "Adm", 2);
		String json = "{\"sistema\":\"laststand\",\"catalogo\":\"sobrevivencia_1\",\"arena\":\"sobrevivencia_1\","
				+ "\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + p.m_20148_() + "\",\"nome\":\"" + nome + "\"}]}";
		assertEquals("", ChampionsDesafiosApi.iniciar(run, json));
		return p;
	}

	/** Server and client ticks at the game's pace (the run's clock follows real time). */
	private void passos(int n) {
		for (int i = 0; i < n; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Launcher.tick(server);
			Launcher.clientTick();
		}
	}

	/** Skips the scenes and waves (staff's /desafiosadm forcar ... pular) until the run reaches that phase. */
	private void pularAte(String run, DsFase alvo) {
		for (int i = 0; i < 6 && DsService.corrida(run).fase() != alvo; i++) {
			Launcher.runCommand(admin, "/desafiosadm forcar " + run + " pular");
			passos(6);
		}
		assertEquals(alvo, DsService.corrida(run).fase());
	}

	@Test
	void theReadyKeyEndsTheBreakBetweenWaves() throws Exception {
		corrida("dspronto", "DsPronto");
		try {
			pularAte("dspronto", DsFase.RESPIRO);
			assertEquals(DsFase.RESPIRO, DsCliente.estado().fase());
			host.type("key key.dsv.pronto");
			// Ready cuts the break (120 ticks) to 40.
			passos(60);
			assertEquals(DsFase.ONDA, DsService.corrida("dspronto").fase());
		} finally {
			host.stop();
		}
	}

	@Test
	void aGiftIsPickedWithTheFirstHotbarKey() throws Exception {
		ServerPlayer p = corrida("dsdadiva", "DsDadiva");
		try {
			pularAte("dsdadiva", DsFase.RESPIRO);
			host.type("key key.dsv.pronto");
			passos(60);
			pularAte("dsdadiva", DsFase.ESCOLHA);
			assertInstanceOf(DsTelaEscolha.class, Minecraft.m_91087_().f_91080_);
			String primeira = DsCliente.escolha().opcoes().get(0).id();
			host.type("key key.keyboard.1");
			passos(6);
			assertEquals(Map.of(primeira, 1), DsService.corrida("dsdadiva").membro(p.m_20148_()).dadivas());
		} finally {
			host.stop();
		}
	}

	@Test
	void theResultScreenOpensAfterTheVictorySceneAndFicarClosesIt() throws Exception {
		corrida("dsresult", "DsResultado");
		try {
			Launcher.runCommand(admin, "/desafiosadm forcar dsresult vitoria");
			for (int i = 0; i < 300 && !(Minecraft.m_91087_().f_91080_ instanceof DsTelaResultado); i++) passos(1);
			Screen tela = assertInstanceOf(DsTelaResultado.class, Minecraft.m_91087_().f_91080_);
			assertEquals(DsFase.VITORIA, DsService.corrida("dsresult").fase());
			// FICAR: the second button of the 420x260 window, 100 px left of its right edge, 24 px above its bottom.
			int ww = Math.min(420, tela.f_96543_ - 16), wh = Math.min(260, tela.f_96544_ - 16);
			tela.m_6375_((tela.f_96543_ - ww) / 2 + ww - 100 + 46, (tela.f_96544_ - wh) / 2 + wh - 24 + 8, 0);
			assertNull(Minecraft.m_91087_().f_91080_);
			passos(6);
			// Everyone closed the result: the victory ends without waiting out its window.
			assertEquals(DsFase.SAIDA, DsService.corrida("dsresult").fase());
		} finally {
			host.stop();
		}
	}
}
