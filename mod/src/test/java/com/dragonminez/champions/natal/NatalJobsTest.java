/*
 * Checks the Christmas event's player and staff commands on a running server. A player opens the
 * day's gift, sees his gift count rise to 1 of 28 and turns on the challenge mark. Staff turn the
 * countdown and the show off and back on, then start and cancel a boss. A last check needs no
 * server: it reads a marker map placed at an origin and turned 180° and confirms that a point
 * keeps its zone.
 */
package com.dragonminez.champions.natal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.contador.servidor.CtServico;
import com.dragonminez.champions.natal.show.servidor.NatalShowServico;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Christmas event: the day's advent gift, the challenge mark, the finale countdown, the show switch, a boss started. */
class NatalJobsTest {

	@Test
	void aPlayerOpensTheDaysGiftAndSwitchesHisMark() {
		MinecraftServer server = Palco.servidor();
		// A new address each run: the gifts allow only a few accounts per connection, and the event's data is kept.
		ServerPlayer p = Palco.jogador(server, "NatalPresente", 0, "10.8." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250));
		// Plain /natal returns 0 with the message that the map is not ready.
		assertEquals(0, Launcher.runCommand(p, "/natal"));
		assertEquals("O mapa do Reino Boreal ainda não está pronto.", Palco.ultima(p));

		assertEquals(1, Launcher.runCommand(p, "/natal presente"));
		assertTrue(Palco.ultima(p).startsWith("Presente do dia "), Palco.ultima(p));
		Launcher.runCommand(p, "/natal status");
		// One opened gift moves the count to 1 of 28.
		assertTrue(Palco.ultima(p).endsWith("presentes 1/28"), Palco.ultima(p));

		assertEquals(1, Launcher.runCommand(p, "/natal marca ligar"));
		assertTrue(Palco.ultima(p).startsWith("Marca do Desafio: LIGADA"), Palco.ultima(p));
	}

	@Test
	void staffSwitchesTheCountdownAndTheShowAndStartsABoss() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "NatalStaff", 2);
		// The finally block turns the countdown and the show back on even when an assertion fails,
		// and the check after it confirms both are on.
		try {
			assertEquals(1, Launcher.runCommand(op, "/natalfinal contador desligar"));
			assertFalse(CtServico.cfg().ligado);
			assertEquals(1, Launcher.runCommand(op, "/natalshow desligar"));
			assertFalse(NatalShowServico.ligado());
		} finally {
			Launcher.runCommand(op, "/natalfinal contador ligar");
			Launcher.runCommand(op, "/natalshow ligar");
		}
		assertTrue(CtServico.cfg().ligado && NatalShowServico.ligado());

		// The 3 is the delay in seconds, repeated in the reply; cancelling right after reports
		// that nothing was paid.
		assertEquals(1, Launcher.runCommand(op, "/natalchefe iniciar granizo 3"));
		assertEquals("\u00a7b[Chefes do Natal] \u00a7fgranizo nasce em 3 s", Palco.ultima(op));
		assertEquals(1, Launcher.runCommand(op, "/natalchefe cancelar"));
		assertEquals("\u00a7b[Chefes do Natal] \u00a7fcancelado (sem pagamento)", Palco.ultima(op));
	}

	@Test
	void aPolygonZoneTurnsWithTheMapLikeItsMarkers() {
		// Turned 180°, the marker on local block 0,0 must stay inside the polygon drawn over blocks 0..3.
		NatalMarcadores.Mapa m = NatalMarcadores.ler("{\"zonas\":[{\"id\":\"v\",\"tipo\":\"vermelha\","
				+ "\"pontos\":[[0,0],[4,0],[4,4],[0,4]]}],\"pontos\":[{\"id\":\"p\",\"x\":0,\"y\":1,\"z\":0}]}", 100, 64, 100, 180);
		// The point comes back in placed and turned coordinates, and the zone lookup must use the
		// same transform for the two to agree.
		NatalMarcadores.Ponto p = m.ponto("p");
		assertEquals(NatalMarcadores.Tipo.VERMELHA, m.tipoEm(p.x(), p.y(), p.z()));
	}
}
