/*
 * Runs two managed-dragon scenarios on a server from DragonBallBlocksHuntTest.start, each stopped
 * in a finally block so its config and saved cycle files are removed. In the first, a hunter walks
 * over every fallen ball without using the altar and must then be refused mental training with
 * DragonCarrierGuard.MOTIVO. In the second, a hunter runs the full hunt, reaches SELECTION and
 * sends the character_recreation wish. His created-character flag must be cleared and Recreating
 * set in his wish state.
 */
package com.dragonminez.champions.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.dragon.cena.DragonBallBlocksHuntTest;
import com.dragonminez.champions.esferas.EsferasRede;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Managed dragon: a ball carrier is held back, and the character wish recreates the summoner's character. */
class DragonJobsTest {

	@Test
	void aBallCarrierCannotStartMentalTraining() throws Exception {
		// An empty wish list is enough here, since the test never reaches the wish menu.
		MinecraftServer server = DragonBallBlocksHuntTest.start("[]");
		try {
			ServerPlayer hunter = DragonBallBlocksHuntTest.hunter(server);
			server.getPlayerList().op(hunter.m_36316_(), 2);
			// Thirty ticks let the set fall, since start configures no fall delay.
			Palco.ticks(server, 30);
			// The hunter picks up every ball but, unlike hunt, never uses the altar, so he is
			// still carrying them.
			for (DragonCycle.Ball b : ChampionsDragonApi.snapshot("earth").balls()) {
				hunter.m_6021_(b.position().x() + 0.5, b.position().y(), b.position().z() + 0.5);
				Palco.ticks(server, 10);
			}
			assertTrue(DragonCarrierGuard.carregando(hunter));
			String nome = hunter.m_36316_().getName();
			// A return of 0 means the command was refused. forcar is passed and the refusal must
			// still come from the carrier guard.
			assertEquals(0, Launcher.runCommand(hunter, "/treinomental iniciar " + nome + " vegeta normal forcar"));
			assertTrue(Palco.ultima(hunter).contains(DragonCarrierGuard.MOTIVO), Palco.falas(hunter));
		} finally {
			DragonBallBlocksHuntTest.stop(server);
		}
	}

	@Test
	void theRecreationWishSendsTheCharacterBackToCreation() throws Exception {
		// One wish with the character_recreation effect and zero zeni and essence cost, so the
		// summoner can pick it with nothing in hand.
		MinecraftServer server = DragonBallBlocksHuntTest.start("""
				[{"id": "recriar", "title": "championscore.dragon.wish.recriar",
				  "category": "championscore.dragon.category.general", "effect": "character_recreation", "zeni": "0",
				  "essences": "0", "durationMillis": 0, "params": {}}]""");
		try {
			ServerPlayer hunter = DragonBallBlocksHuntTest.hunter(server);
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, hunter).orElseThrow(IllegalStateException::new);
			data.getStatus().setHasCreatedCharacter(true);
			DragonBallBlocksHuntTest.hunt(server, hunter, () -> { });
			// After the altar use, ten ticks bring the cycle to the wish selection.
			Palco.ticks(server, 10);
			assertEquals(DragonCycle.Phase.SELECTION, ChampionsDragonApi.snapshot("earth").phase());

			// The asserts follow this send directly with no tick, so they read whatever the
			// handling has already written to the player's data.
			NetworkHandler.sendToServer(new EsferasRede.Pedido(List.of("recriar")));

			assertFalse(data.getStatus().isHasCreatedCharacter());
			assertTrue(data.getDragonWishState().m_128471_("Recreating"));
		} finally {
			DragonBallBlocksHuntTest.stop(server);
		}
	}
}
