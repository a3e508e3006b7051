/*
 * Runs a saga goal claim end to end on a launched client and server. The player finishes the first
 * saiyan saga mission. A stub ledger callback is installed through ChampionsSagaGoalsApi and a
 * one-goal table is published. The client then claims that goal. The callback records the request,
 * and the credited total from its reply reaches the client listener. The table is built between
 * beginTable and publishTable before the client connects.
 */
package com.dragonminez.champions.metas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.metas.ChampionsSagaGoalsApi;
import com.dragonminez.champions.metas.client.SagaGoalsClientState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Saga goals: a goal whose mission the player finished is claimed from the client, forwarded to the ledger and answered. */
class MetasJobsTest {

	@Test
	void aFinishedMissionsGoalIsClaimedThroughTheLedger() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "MetaResgate", 0);
		// Completing saiyan_saga:1 meets the goal defined below for saga saiyan_saga, index 1.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:1");
		List<String> pedidos = new ArrayList<>();
		ChampionsSagaGoalsApi.configure(new ChampionsSagaGoalsApi.Callback() {
			@Override
			public String estado(String jogador, String id) {
				return "v13";
			}

			@Override
			public String resgatar(String jogador, String id, String chaves, String pedido) {
				pedidos.add(jogador + " " + chaves);
				// The reply carries the result for key saiyan:1 and a total T=150, which the
				// client then reports as credited.
				return "v13|R=saiyan:1/ok/150|T=150";
			}
		});
		ChampionsSagaGoalsApi.beginTable();
		ChampionsSagaGoalsApi.defineGoal("saiyan", "saiyan_saga", 1, "150");
		ChampionsSagaGoalsApi.publishTable();
		Launcher.connectClient(player);
		try {
			List<String> creditado = new ArrayList<>();
			SagaGoalsClientState.listen(estado -> creditado.add(estado.credited()));
			// The assertions right after claim already see both the request and the credited
			// value, with no ticks in between.
			SagaGoalsClientState.claim(List.of("saiyan:1"), false);
			assertEquals(List.of("MetaResgate saiyan:1"), pedidos);
			assertEquals(List.of("150"), creditado);
		} finally {
			// The callback and table are held statically by the API, so they are cleared for the
			// tests that follow.
			ChampionsSagaGoalsApi.clear();
			host.stop();
		}
	}
}
