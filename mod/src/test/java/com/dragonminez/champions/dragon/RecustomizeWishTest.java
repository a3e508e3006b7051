/*
 * Runs the hunt on a server configured with one zero-cost wish, "recustomize". It checks that the
 * cycle reaches SELECTION, that the API offers exactly that wish, and that choosing it through
 * EsferasRede.Pedido leaves the hunter with an active ReCustomizeToken. The finally block stops
 * the server, which also deletes the dragon config and saved cycles.
 */
package com.dragonminez.champions.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.dragon.cena.DragonBallBlocksHuntTest;
import com.dragonminez.champions.esferas.EsferasRede;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;
import host.Launcher;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The dragon's wish menu offers "recustomize"; the summoner who picks it gets the recustomize token. */
class RecustomizeWishTest {

	@Test
	void theRecustomizeWishIsOfferedAndGranted() throws Exception {
		// The wish's effect is recustomize, with zeni, essences and duration all zero.
		MinecraftServer server = DragonBallBlocksHuntTest.start("""
				[{"id": "recustomize", "title": "championscore.dragon.wish.recustomize",
				  "category": "championscore.dragon.category.general", "effect": "recustomize", "zeni": "0",
				  "essences": "0", "durationMillis": 0, "params": {}}]""");
		try {
			ServerPlayer hunter = DragonBallBlocksHuntTest.hunter(server);
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, hunter).orElseThrow(IllegalStateException::new);
			data.getStatus().setHasCreatedCharacter(true);
			DragonBallBlocksHuntTest.hunt(server, hunter, () -> { });
			// Ten ticks after the altar use move the cycle from RITUAL to SELECTION.
			for (int i = 0; i < 10; i++) Launcher.tick(server);
			assertEquals(DragonCycle.Phase.SELECTION, ChampionsDragonApi.snapshot("earth").phase());
			// The offered wishes are exactly the one configured wish, in a one-element list.
			assertEquals(List.of("recustomize"), ChampionsDragonApi.wishes().stream().map(DragonCycle.Wish::id).toList());

			// Sends the choice as if from the client, naming the wish by its id.
			NetworkHandler.sendToServer(new EsferasRede.Pedido(List.of("recustomize")));

			// The token is checked against the current wall-clock time, since active takes a time
			// in milliseconds.
			assertTrue(ReCustomizeToken.active(data.getDragonWishState(), System.currentTimeMillis()));
		} finally {
			DragonBallBlocksHuntTest.stop(server);
		}
	}
}
