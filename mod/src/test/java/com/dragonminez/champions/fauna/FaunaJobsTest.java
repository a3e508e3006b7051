/*
 * Checks the /admfauna on/off switch and its status line, the reply to an unknown species, and the
 * refusal of /fauna saquear for a player with no wreck nearby. The player is level 0. It also pins
 * FaunaVariacao.texturaDe for two species on a gas giant. The switch test always turns the engine
 * back on in a finally block. Because of that, the status check after it reads "LIGADA" whether or
 * not the earlier assertions passed.
 */
package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /admfauna switches the space fauna engine; /fauna saquear refuses away from a wreck. */
class FaunaJobsTest {

	@Test
	void adminSwitchesTheEngineOffAndOn() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "FaunaAdm", 2);
		try {
			assertEquals(1, Launcher.runCommand(admin, "/admfauna desligar"));
			Launcher.runCommand(admin, "/admfauna status");
			assertTrue(Palco.ultima(admin).startsWith("[fauna] chave desligada"), Palco.ultima(admin));
		} finally {
			// Turning the engine back on sits in finally so a failed check cannot leave it off for
			// whatever runs next.
			Launcher.runCommand(admin, "/admfauna ligar");
		}
		Launcher.runCommand(admin, "/admfauna status");
		assertTrue(Palco.ultima(admin).startsWith("[fauna] chave LIGADA"), Palco.ultima(admin));
		// An unknown species is still reported with result 1; the error is carried only in the
		// reply text.
		assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer nao_existe 1"));
		assertEquals("[fauna] nascer: espécie desconhecida: nao_existe", Palco.ultima(admin));
	}

	@Test
	void lootingIsRefusedAwayFromAWreck() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Saqueador", 0);
		// The refusal returns 0, and the player's last message is the text
		// "fauna.saque.indisponivel" itself.
		assertEquals(0, Launcher.runCommand(player, "/fauna saquear"));
		assertEquals("fauna.saque.indisponivel", Palco.ultima(player));
	}

	/** A flier born on a gas giant wears ocean art only where the species has it, else its first profile. */
	@Test
	void aGasGiantFlierWearsArtItsSpeciesHas() {
		assertEquals("OCEAN", FaunaVariacao.texturaDe(FaunaEspecie.MANTA, FaunaVariacao.GAS_GIANT));
		assertEquals("ALIEN", FaunaVariacao.texturaDe(FaunaEspecie.MORCEGO_DRAGAO, FaunaVariacao.GAS_GIANT));
	}
}
