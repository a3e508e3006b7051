/*
 * Two players ask to track a world event through BossesRede, one in the event's dimension and one
 * moved to dragonminez:namek. Only the first must get the pin. removeIfShown both tests for the
 * pin and takes it away, so each check also clears it. After a wait past the half-second guard,
 * the near player pins again and the event is stopped, and the pin must then be gone.
 */
package com.dragonminez.champions.bosses.servidor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsWaypointApi;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.rede.BossesRede;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The "rastrear" request pins the world boss on the map of a player in its dimension only, and the end takes the pin away. */
class RastrearJobTest {

	@Test
	void trackingPinsTheEventInItsDimensionUntilItEnds() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "RastrearOp", 2);
		ServerPlayer aqui = Palco.jogador(server, "RastrearAqui", 0);
		ServerPlayer longe = Palco.jogador(server, "RastrearLonge", 0);
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		op.m_8999_(server.overworld(), 33000.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar rs_praca boss aqui");
		Launcher.runCommand(op, "/admbosses iniciar mundial recorte rs_praca");
		EventoBoss ev = BossesServico.eventos().stream().filter(e -> "rs_praca".equals(e.pontoId)).findFirst().orElseThrow();
		// The pin is named championsbosses: followed by the event id, the name the checks look up.
		ResourceLocation pino = ResourceLocation.m_135820_("championsbosses:" + ev.id);
		try {
			longe.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_("dragonminez:namek"))),
					0.5, 64, 0.5, 0f, 0f);
			for (ServerPlayer p : new ServerPlayer[] {aqui, longe}) {
				// Each pedir is sent as the player Palco.remetente last set, so the call order
				// pairs each request with its player.
				Palco.remetente(p);
				BossesRede.pedir("rastrear", ev.id);
			}
			// A true result also removes the pin, so the later check only sees a pin set by the
			// second request.
			assertTrue(ChampionsWaypointApi.removeIfShown(aqui, pino), "no pin");
			assertFalse(ChampionsWaypointApi.removeIfShown(longe, pino), "a player in another dimension got the pin");
			// Pinned again (past the half-second guard), then the event ends.
			Thread.sleep(600);
			Palco.remetente(aqui);
			BossesRede.pedir("rastrear", ev.id);
			Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
			// False here means stopping the event already took the re-set pin away.
			assertFalse(ChampionsWaypointApi.removeIfShown(aqui, pino), "the pin outlived the event");
		} finally {
			// On a passing run the event is already stopped, so this second stop only matters when
			// an assertion failed first.
			Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
			Launcher.runCommand(op, "/admbosses ponto remover rs_praca confirmar");
		}
	}
}
