/*
 * Checks on a started client that the divine HUD feed follows the session. The test writes the
 * language config, starts a client host, then adds and connects a player marked as having created
 * a character. It ascends him, enters the divine form and expects DivinoCliente to hold an active
 * session for race human, then clears the form and expects it gone. forma posts the form change
 * and alternates server and client ticks, so state sent by the server reaches the client before
 * the asserts.
 */
package com.dragonminez.champions.divino.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The divine HUD panel's feed on the started client: entering the divine form sends the session's state (PacoteEstado), leaving it takes the panel away. */
class PainelDivinoJobTest {

	@Test
	void theDivinePanelFollowsTheSession() throws Exception {
		// The language properties are written before Launcher.startClient, so they are in place
		// when the client starts.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Painel", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		// The player is connected only after his stats are set, so the client joins with a created
		// character.
		Launcher.connectClient(p);
		// The finally block clears MenuMemoria and stops the host even if an assertion fails.
		try {
			Launcher.runCommand(p, "/dmzdivino ascender Painel");
			forma(host, p, d, "godforms", "celestialsage");
			assertTrue(DivinoCliente.ativo(), "the client got no divine session");
			assertEquals("human", DivinoCliente.atual().raca());
			forma(host, p, d, "", "");
			// After the form is cleared, the client must no longer report an active session.
			assertFalse(DivinoCliente.ativo(), "the panel stays after the form was left");
		} finally {
			MenuMemoria.limpar();
			host.stop();
		}
	}

	private static void forma(Launcher host, ServerPlayer p, StatsData d, String grupo, String forma) throws InterruptedException {
		String grupoAntes = d.getCharacter().getActiveFormGroup(), formaAntes = d.getCharacter().getActiveForm();
		d.getCharacter().setActiveForm(grupo, forma);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(p, grupoAntes, formaAntes, grupo, forma, !forma.isEmpty()));
		// Ten rounds of one server tick, one client tick and a 20 ms sleep give the server's state
		// time to arrive and be handled on the client.
		for (int i = 0; i < 10; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
