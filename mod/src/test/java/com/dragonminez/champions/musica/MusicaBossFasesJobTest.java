/*
 * Turns world bosses on, creates a boss point at the op's spot and starts a world boss. It moves
 * the op into that boss's zone and checks that the music listing shows the boss's omen key for
 * him. It then forces the boss's end phase and checks that he is gone from the listing. The point
 * is always removed, even when an assertion fails.
 */
package com.dragonminez.champions.musica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A world boss's omen plays to who stands in its zone (checked at 1 Hz), and the boss's end stops it. */
class MusicaBossFasesJobTest {

	@Test
	void theOmenPlaysInsideTheZoneAndTheEndStopsIt() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "MusicaFases", 2);
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		// The point is created where the op stands, and the finally block removes it again with
		// "confirmar".
		Launcher.runCommand(op, "/admbosses ponto criar mf_praca boss aqui");
		try {
			assertEquals(1, Launcher.runCommand(op, "/admbosses iniciar mundial"));
			// Picks the first running event in the omen phase; orElseThrow fails the test if none
			// started.
			EventoBoss boss = BossesServico.eventos().stream().filter(b -> b.fase == BossFase.PRESSAGIO).findFirst().orElseThrow();
			// Places the op at the boss's centre in the boss's level, inside its zone.
			op.m_8999_(boss.nivel, boss.centro.f_82479_, boss.centro.f_82480_, boss.centro.f_82481_, 0f, 0f);
			// Waiting just over one second lets the 1 Hz zone check run once; the two ticks then
			// let the server act on it.
			Thread.sleep(1100);
			Palco.ticks(server, 2);
			Launcher.runCommand(op, "/admmusica quem");
			// The leading section-sign codes are chat colours; the key must be the omen cut of the
			// world boss track.
			assertEquals("\u00a7b[Musica] \u00a7fMusicaFases = boss.mundial.recorte.pressagio (boss)", Palco.ultima(op));

			// The id is quoted so that the command reads it as a single string argument.
			Launcher.runCommand(op, "/admbosses fase encerrado \"" + boss.id + "\"");
			Palco.ticks(server, 2);
			Launcher.runCommand(op, "/admmusica quem");
			assertFalse(Palco.ultima(op).contains("MusicaFases"), Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/admbosses ponto remover mf_praca confirmar");
		}
	}
}
