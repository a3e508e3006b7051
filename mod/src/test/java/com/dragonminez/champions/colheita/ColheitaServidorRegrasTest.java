/*
 * Checks two harvest rules on the shared server. First, a Ki griefing flag that another system put
 * in a player's persistent data stays there after the player enters and leaves the field. Second,
 * once a finished dawn show is skipped and a new one is scheduled, forcing it pays candies again.
 * noCampo puts a player at the field's centre through ColheitaMapa and steps a few ticks, so the
 * server sees the player there before the test goes on.
 */
package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.api.ChampionsColheitaApi;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The harvest's server jobs: the Ki griefing flag of another system in the field, and a second dawn show's prizes. */
class ColheitaServidorRegrasTest {

	@Test
	void aGriefingFlagSetElsewhereStaysWhenThePlayerLeavesTheField() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "ColheitaGriefAlheio", 0);
		// The flag is set before the player enters the field, so the field's own handling finds it
		// already true.
		player.getPersistentData().m_128379_("ChampionsNoKiGriefing", true);
		noCampo(server, player);
		Palco.ticks(server, 30);
		assertTrue(player.getPersistentData().m_128471_("ChampionsNoKiGriefing"));

		// Leaves the field for the overworld. The 30 ticks that follow give the server time to
		// react to the exit.
		player.m_8999_(server.overworld(), 0, 80, 0, 0F, 0F);
		Palco.ticks(server, 30);
		assertTrue(player.getPersistentData().m_128471_("ChampionsNoKiGriefing"),
				"the flag another system set is kept after leaving the field");
	}

	@Test
	void aDawnShowScheduledAfterAFinishedOnePaysItsPrizesAgain() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmSegundaOp", 2);
		try {
			noCampo(server, op);
			// The first forced frost show has to pay this player something, because the player
			// stands in the field as a participant. The total is kept to compare later.
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm forcar geada"), Palco.falas(op));
			long primeira = ChampionsColheitaApi.docesDe("AmSegundaOp");
			assertTrue(primeira > 0, Palco.falas(op));
			// Skips the finished show, so a new one can be scheduled.
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm pular"), Palco.falas(op));

			// Schedules the next show with "em 60". Forcing it at once must then raise the total
			// above the first payment.
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm agendar em 60"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm forcar geada"), Palco.falas(op));
			assertTrue(ChampionsColheitaApi.docesDe("AmSegundaOp") > primeira,
					primeira + " -> " + ChampionsColheitaApi.docesDe("AmSegundaOp"));
		} finally {
			// Resets the dawn shows even when an assertion fails.
			Launcher.runCommand(op, "/amanheceradm resetar");
		}
	}

	/** Into the harvest field, where the show's participants stand. */
	private static void noCampo(MinecraftServer server, ServerPlayer player) {
		ColheitaMapa.Estado mapa = ColheitaMapa.get();
		ServerLevel campo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(mapa.dimensao())));
		player.m_8999_(campo, mapa.cx(), mapa.cy() + 1, mapa.cz(), 0F, 0F);
		// Five ticks let the server register the player in the field before the caller acts.
		Palco.ticks(server, 5);
	}
}
