/*
 * Runs /dmzcenario as an operator and checks the results in CenarioConfig; each command returns 1
 * on success and 0 on refusal. The first test also counts outgoing messages on the player's
 * embedded channel to see that the change was pushed.
 */
package com.dragonminez.champions.cenario;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.servidor.CenarioConfig;
import host.Launcher;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

/** /dmzcenario: each change is saved (it survives a reload from disk) and sent to the players at once. */
class CenarioJobsTest {

	/**
	 * Reads every queued outbound message off the channel until none is left and returns how many
	 * there were, so each call also empties the queue.
	 */
	private static int enviados(EmbeddedChannel canal) {
		int n = 0;
		while (canal.readOutbound() != null) n++;
		return n;
	}

	@Test
	void aPlacedOriginIsSavedAndPushed() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "CenarioAdm", 2);
		// Building the listener gives the admin a connection whose channel the test can cast to
		// EmbeddedChannel. The first enviados call throws away whatever was queued before the
		// command.
		new ServerGamePacketListenerImpl(server, admin);
		EmbeddedChannel canal = (EmbeddedChannel) admin.connection.connection.channel();
		enviados(canal);

		// The arguments are the scenario id, then x, y and z, then a turn of 180. Recarregar then
		// reads the config back, so the values below are right only if the change was saved.
		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario origem padrao 10 70 -5 180"));
		assertTrue(enviados(canal) > 0, "the new package is sent to the player");
		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario recarregar"));
		CenarioDef padrao = CenarioConfig.resolvido("padrao");
		assertArrayEquals(new double[]{10, 70, -5}, padrao.origem);
		assertEquals(180, padrao.giro);

		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario desligar padrao"));
		assertFalse(CenarioConfig.resolvido("padrao").ativo);
		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario ligar padrao"));
		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario desmarcar padrao"));
		assertFalse(CenarioConfig.resolvido("padrao").marcado());
	}

	@Test
	void aTurnOffTheQuarterAndAnUnknownIdAreRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "CenarioRecusa", 2);
		assertEquals(0, Launcher.runCommand(admin, "/dmzcenario giro padrao 45"));
		assertEquals("[Cenário] giro inválido (use 0, 90, 180 ou 270)", Palco.ultima(admin));
		assertEquals(0, Launcher.runCommand(admin, "/dmzcenario ligar nada"));
		assertTrue(Palco.ultima(admin).startsWith("[Cenário] cenário desconhecido: nada"), Palco.ultima(admin));
	}
}
