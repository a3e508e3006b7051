/*
 * Exercises the /desafiosadm staff command and the related ChampionsDesafiosApi calls on the
 * shared server from Palco. One test starts a rifts run, lists it, reads a member's state and
 * forces the run's end. Another forces a win, then reads the payment JSON and the member's pending
 * run. A third types a client command and checks that the effects-budget meter was switched. The
 * last runs the balance simulation and counts the lines it prints. Commands are judged by their
 * return value and by the messages the staff player receives.
 */
package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.visual.fx.DsOrcamento;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /desafiosadm: the staff sees a challenge run, reads its state and ends it; the balance simulation. */
class DesafiosJobsTest {

	@Test
	void staffListsReadsAndEndsARun() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "DsAdmin", 2);
		ServerPlayer runner = Palco.jogador(server, "DsCorredor", 0);
		String json = "{\"sistema\":\"rifts\",\"catalogo\":\"rift_1\",\"arena\":\"rift_1\","
				+ "\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + runner.m_20148_() + "\",\"nome\":\"DsCorredor\"}]}";
		// iniciar returns an empty string when the run is accepted. Any other text is the refusal,
		// and the assertion shows it.
		assertEquals("", ChampionsDesafiosApi.iniciar("admrun", json));

		// The command returns 1 on success. The listing holds the run id, the catalogue and a
		// trailing space.
		assertEquals(1, Launcher.runCommand(admin, "/desafiosadm salas"));
		assertTrue(Palco.falas(admin).contains("admrun rift_1 "), Palco.falas(admin));
		// The state is looked up by player name. The reply holds the run's id, system and
		// catalogue, and a line that starts with the member's name.
		assertEquals(1, Launcher.runCommand(admin, "/desafiosadm estado DsCorredor"));
		assertTrue(Palco.falas(admin).contains("admrun rifts rift_1"), Palco.falas(admin));
		assertTrue(Palco.falas(admin).contains("DsCorredor: "), Palco.falas(admin));

		// An unknown run id makes forcar return 0, and its last message is the key sem_corrida.
		assertEquals(0, Launcher.runCommand(admin, "/desafiosadm forcar ninguem fim"));
		assertEquals("sem_corrida", Palco.ultima(admin));
		// Forcing fim moves the run to SAIDA. The run is not dropped, because corrida still finds
		// it.
		assertEquals(1, Launcher.runCommand(admin, "/desafiosadm forcar admrun fim"));
		assertEquals(DsFase.SAIDA, DsService.corrida("admrun").fase());
	}

	/** A won run builds its payment; the member, not yet paid by the outside economy, is pending. */
	@Test
	void aWonRunBuildsItsPaymentAndLeavesItsMemberPending() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "DsPagador", 2);
		ServerPlayer runner = Palco.jogador(server, "DsVencedor", 0);
		String json = "{\"sistema\":\"rifts\",\"catalogo\":\"rift_1\",\"arena\":\"rift_1\","
				+ "\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + runner.m_20148_() + "\",\"nome\":\"DsVencedor\"}]}";
		assertEquals("", ChampionsDesafiosApi.iniciar("venc1", json));

		// Forcing vitoria puts the run in VITORIA. After that, pagamentoJson reports a result of
		// vitoria and lists the member by name.
		assertEquals(1, Launcher.runCommand(admin, "/desafiosadm forcar venc1 vitoria"));
		assertEquals(DsFase.VITORIA, DsService.corrida("venc1").fase());
		String pagamento = ChampionsDesafiosApi.pagamentoJson("venc1");
		assertTrue(pagamento.contains("\"resultado\":\"vitoria\"") && pagamento.contains("\"nome\":\"DsVencedor\""), pagamento);
		// pendenteDe takes the member's UUID as a string and returns the id of the run still owed
		// to that member.
		assertEquals("venc1", ChampionsDesafiosApi.pendenteDe(runner.m_20148_().toString()));
	}

	/** /dsvorcamento, a client command, turns the local effects-budget meter on. */
	@Test
	void theBudgetMeterIsSwitchedOnFromTheClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		Launcher.connectClient(Palco.jogador(host.server(), "DsOrcamento", 0));
		try {
			// The command is typed through the client. The assertion then calls alternar once
			// more, and its false result shows that the typed command had left the meter on.
			host.type("/dsvorcamento");
			assertFalse(DsOrcamento.alternar(), "the meter was on, so switching again turns it off");
		} finally {
			host.stop();
		}
	}

	/** The first digit of the catalogue picks one wave and the player count one exchange: one line. */
	@Test
	void simulationOfOneWaveAndOneExchange() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "DsSimulador", 2);
		// Message counts are taken from this point, so output from earlier setup does not skew the
		// differences below.
		int antes = admin.receivedMessages().size();
		// rift3 with 2 gives tier 3 and two players. It yields exactly one line, which starts with
		// the system, T3, P2 and ttk=3.0.
		assertEquals(1, Launcher.runCommand(admin, "/desafiosadm simular rift3 2"));
		assertEquals(1, admin.receivedMessages().size() - antes);
		assertTrue(Palco.ultima(admin).startsWith("rifts T3 P2 ttk=3.0"), Palco.ultima(admin));
		// With laststand 0 2, the simulation adds 40 more lines, 41 in all since antes, and the
		// last of them holds ttk=2.0.
		Launcher.runCommand(admin, "/desafiosadm simular laststand 0 2");
		assertEquals(41, admin.receivedMessages().size() - antes);
		assertTrue(Palco.ultima(admin).contains("ttk=2.0"), Palco.ultima(admin));
	}
}
