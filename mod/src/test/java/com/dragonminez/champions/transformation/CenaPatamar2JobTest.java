/*
 * Starts the rof_patamar2_saiyan scene on a level-0 player through the /dmzsaga rof cena command
 * run by a level-2 staff player. It checks through TransformacaoCinematicService.emCena that he is
 * in a scene, then stops it with cena-parar and checks that he no longer is.
 */
package com.dragonminez.champions.transformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The story engine plays a race's tier-2 transformation scene (registered by the transformation part) for a player, and stops it. */
class CenaPatamar2JobTest {

	@Test
	void theTierTwoSceneHoldsThePlayerUntilStopped() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Patamar2Staff", 2);
		ServerPlayer p = Palco.jogador(server, "Patamar2Goku", 0);
		int r = Launcher.runCommand(staff, "/dmzsaga rof cena rof_patamar2_saiyan Patamar2Goku");

		assertEquals(1, r);
		// If the scene did not start, the failure shows the staff player's last line.
		assertTrue(TransformacaoCinematicService.emCena(p), Palco.ultima(staff));
		Launcher.runCommand(staff, "/dmzsaga rof cena-parar Patamar2Goku");
		assertFalse(TransformacaoCinematicService.emCena(p));
	}
}
