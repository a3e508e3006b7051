/*
 * Checks that a faction choice sent from the factions page takes effect only once the player's
 * Legado stage is raised. Staff read the target's TAB text through the admin command, the player
 * sends the choice packet, and the two texts are compared. At the starting stage the choice must
 * leave the text unchanged. After staff set stage 1, the same choice must change the text and show
 * the chosen side.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The world's factions: a side is chosen on the factions page and shows in the player's TAB badge. */
class FaccaoEscolhaJobTest {

	/**
	 * Returns the last message staff received, which is this command's reply.
	 */
	private static String tab(ServerPlayer staff, String nome) {
		Launcher.runCommand(staff, "/admmundo tab " + nome);
		return Palco.ultima(staff);
	}

	/**
	 * Each choice is sent after a 600 ms pause.
	 */
	private static void escolher(ServerPlayer p, String lado) throws InterruptedException {
		Thread.sleep(600);
		// The sender is set before the packet goes out, so the server handles the choice as coming
		// from p.
		Palco.remetente(p);
		NetworkHandler.sendToServer(new MundoAcaoC2S("faccoes", "escolher", lado));
	}

	@Test
	void aSideIsChosenOnceTheSagaGateIsPassed() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer kid = Palco.jogador(server, "Kid", 0);
		String antes = tab(staff, "Kid");
		escolher(kid, "z");
		assertEquals(antes, tab(staff, "Kid"));
		assertEquals(1, Launcher.runCommand(staff, "/admmundo legado estagio Kid 1"), Palco.falas(staff));
		escolher(kid, "z");
		String depois = tab(staff, "Kid");
		assertFalse(depois.equals(antes), depois);
		assertTrue(depois.contains("z"), depois);
	}
}
