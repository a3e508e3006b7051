/*
 * Follows one tournament from draft to check-in. Staff create and force-open it, a player signs
 * up, and /torneio confirmar is refused with checkin_fechado. The test then sets checkinMs just
 * behind TorneioServico.agora() and ticks 25 times. After that the state must be CHECKIN, and
 * confirming marks the sign-up as confirmed.
 */
package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;

import host.Launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import org.junit.jupiter.api.Test;

/** The server's clock opens a signed-up tournament's check-in, and only then does /torneio confirmar take. */
class TorneioCheckinJobTest {

	@Test
	void checkInOpensOnTheClockAndTheSignedUpPlayerConfirms() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "CheckinJuiz", 2);
		ServerPlayer ana = Palco.jogador(server, "CheckinAna", 0);
		// Sets one player stat to 120 * 1200 = 144,000, the same value veterano gives players in
		// TorneioDuplaComunidadeJobTest.
		ana.m_8951_().m_6085_(ana, Stats.f_12988_.m_12902_(Stats.f_144255_), 120 * 1200);
		assertEquals(1, Launcher.runCommand(staff, "/torneio criar budokai_igualado +40m CopaCheckin"), Palco.falas(staff));
		Matcher m = Pattern.compile("rascunho #(\\d+)").matcher(Palco.ultima(staff));
		assertTrue(m.find(), Palco.ultima(staff));
		Torneio t = TorneioServico.torneio(Integer.parseInt(m.group(1)));
		assertEquals(1, Launcher.runCommand(staff, "/torneio abrir " + t.id + " forcar"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(ana, "/torneio inscrever " + t.id), Palco.falas(ana));

		// Signed up but still before check-in, so the confirm returns 0.
		assertEquals(0, Launcher.runCommand(ana, "/torneio confirmar " + t.id));
		assertTrue(Palco.ultima(ana).contains("checkin_fechado"), Palco.ultima(ana));

		// The clock reaches the check-in time.
		t.checkinMs = TorneioServico.agora() - 1;
		Palco.ticks(server, 25);
		assertEquals(EstadoTorneio.CHECKIN, t.estado);
		assertEquals(1, Launcher.runCommand(ana, "/torneio confirmar " + t.id), Palco.falas(ana));
		assertTrue(t.inscrito(ana.m_20148_()).confirmado);
		// Cancelled once the checks pass; the result is not asserted.
		Launcher.runCommand(staff, "/torneio cancelar " + t.id);
	}
}
