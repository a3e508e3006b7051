/*
 * Exercises the boss admin commands without fighting: the on/off key that hides /bosses, and the
 * create, pause and confirmed removal of public points. It also covers the agro override and its
 * return to the bosses.json value, and the rift and room commands while no rift is open. Each test
 * uses its own admin name and turns the key back on when it changed it.
 */
package com.dragonminez.champions.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The boss admin commands (/admbosses, /admfenda, /admsala) and /bosses while the key is off. */
class BossesJobsTest {

	@Test
	void bossesIsHiddenWhileTheKeyIsOff() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ChaveAdm", 2);
		ServerPlayer player = Palco.jogador(server, "ChaveJog", 0);
		// With the key off, /bosses returns 0 and sends no menu key to the player.
		Launcher.runCommand(admin, "/admbosses desligar");
		try {
			assertEquals(0, Launcher.runCommand(player, "/bosses"));
			assertFalse(Palco.falas(player).contains("championscore.menu.bosses"));
		} finally {
			// The key goes back on in finally, even if an assert failed. The two ticks match what
			// the other tests wait after "ligar".
			Launcher.runCommand(admin, "/admbosses ligar");
			Palco.ticks(server, 2);
		}
		// After the key is back on, the same command succeeds.
		assertEquals(1, Launcher.runCommand(player, "/bosses"));
	}

	@Test
	void aPublicPointIsCreatedPausedAndRemovedOnlyWhenConfirmed() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PontoAdm", 2);
		assertEquals(1, Launcher.runCommand(admin, "/admbosses ponto criar praca_pausada boss aqui"));
		assertEquals(1, Launcher.runCommand(admin, "/admbosses ponto desativar praca_pausada"));
		assertFalse(PontosPublicos.porId("praca_pausada").ativo(), "the paused point is still active");

		// Without "confirmar", removal returns 0 and the point is still found.
		assertEquals(0, Launcher.runCommand(admin, "/admbosses ponto remover praca_pausada"));
		assertTrue(PontosPublicos.porId("praca_pausada") != null, "removed without confirmation");
		assertEquals(1, Launcher.runCommand(admin, "/admbosses ponto remover praca_pausada confirmar"));
		assertNull(PontosPublicos.porId("praca_pausada"));
	}

	@Test
	void agroIsForcedUntilConfigIsAskedBack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "AgroAdm", 2);
		// "desligar" forces agro off whatever the config says. The status line names where the
		// value comes from, and "config" hands control back to bosses.json.
		Launcher.runCommand(admin, "/admbosses agro desligar");
		Launcher.runCommand(admin, "/admbosses agro");
		assertTrue(Palco.ultima(admin).startsWith("[bosses] agro (DESLIGADO pelo comando)"), Palco.ultima(admin));
		Launcher.runCommand(admin, "/admbosses agro config");
		Launcher.runCommand(admin, "/admbosses agro");
		assertTrue(Palco.ultima(admin).startsWith("[bosses] agro (bosses.json)"), Palco.ultima(admin));
	}

	@Test
	void riftAndRoomCommandsAnswerWithNoRiftOpen() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "FendaAdm", 2);
		Launcher.runCommand(admin, "/admbosses ligar");
		Palco.ticks(server, 2);
		assertEquals(1, Launcher.runCommand(admin, "/admfenda status"));
		assertTrue(Palco.falas(admin).contains("fendas abertas: 0"), Palco.falas(admin));
		// "ir anel" fails with 0 while no rift is open.
		assertEquals(0, Launcher.runCommand(admin, "/admfenda ir anel"));
		assertEquals("[fenda] sem fenda aberta ou lugar desconhecido", Palco.ultima(admin));
		Launcher.runCommand(admin, "/admsala mapa ancorar");
		// Anchoring is refused from the overworld, because it must be done from inside
		// dragonminez:fenda.
		assertTrue(Palco.ultima(admin).startsWith("ancore de dentro da dimensão dragonminez:fenda"));
		Launcher.runCommand(admin, "/admbosses iniciar universal");
		// A universal start is refused while the Abyss map is not pasted.
		assertEquals("[bosses] iniciar: mapa do Abismo não colado: Universal não abre", Palco.ultima(admin));
	}
}
