/*
 * Checks two inputs to the transformation scene service on the shared server. preferir sends a
 * TransformacaoPrefC2S as if from the given player's client, and the result is read back through
 * both the service and ChampionsTransformationApi. The second test blocks scenes through the API,
 * once with a duration of 0 and once for 20 ticks, and checks the block reason and its removal.
 */
package com.dragonminez.champions.transformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.transformation.ChampionsTransformationApi;
import com.dragonminez.champions.network.TransformacaoPrefC2S;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Transformation scenes: the client's preference message sets the player's scene mode; other parts block scenes through the API. */
class TransformationJobsTest {

	private static void preferir(ServerPlayer p, String modo) {
		// Palco.remetente marks p as the sender, so the message is handled as coming from that
		// player.
		Palco.remetente(p);
		NetworkHandler.sendToServer(new TransformacaoPrefC2S(modo));
	}

	@Test
	void thePreferenceMessageSetsTheSceneMode() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Kakarotto", 0);
		preferir(p, "curta");
		assertEquals(TransformacaoModo.CURTA, TransformacaoCinematicService.preferenciaDe(p));
		preferir(p, "desligada");
		// The API reports the mode by its enum name and gives a text reason for refusing scenes.
		assertEquals("DESLIGADA", ChampionsTransformationApi.preference("Kakarotto"));
		assertEquals("desligada pelo jogador", ChampionsTransformationApi.whyNot("Kakarotto"));
		// an unknown name falls back to the full scene
		preferir(p, "talvez");
		assertEquals(TransformacaoModo.COMPLETA, TransformacaoCinematicService.preferenciaDe(p));
	}

	@Test
	void aBlockFromTheApiRefusesScenesUntilLifted() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Raditz", 0);
		// After a block with duration 0, the reason stays until unblock is called; once lifted,
		// the service reports an empty reason.
		assertTrue(ChampionsTransformationApi.block("Raditz", "torneio", 0));
		assertEquals("torneio", ChampionsTransformationApi.blockReason("Raditz"));
		assertTrue(ChampionsTransformationApi.whyNot("Raditz").endsWith("torneio"), ChampionsTransformationApi.whyNot("Raditz"));
		assertTrue(ChampionsTransformationApi.unblock("Raditz"));
		assertEquals("", TransformacaoCinematicService.bloqueio(p));
		assertTrue(ChampionsTransformationApi.block("Raditz", "round", 20));
		// Running 21 ticks goes past the 20-tick block, so it has lapsed and unblock finds nothing
		// to lift, returning false.
		Palco.ticks(server, 21);
		assertEquals("", TransformacaoCinematicService.bloqueio(p));
		assertFalse(ChampionsTransformationApi.unblock("Raditz"));
	}
}
