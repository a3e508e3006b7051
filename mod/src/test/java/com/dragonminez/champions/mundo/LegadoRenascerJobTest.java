/*
 * Drives a full Legado rebirth and its reversal through the admin command. The player is given a
 * created character, 900 training points and every quest of the sagas listed as the initial arc.
 * The economy callback is set to answer "ok", and a track with each configured buff at 99 is
 * synced for the player. The rebirth must then set stage 1 and zero the points. The history reply
 * gives the run id, and reverting by that id must bring back stage 0 and the same 900 points.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mundo.ChampionsLegadoApi;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.math.BigInteger;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Legado: a player with a full track and the arc's saga is reborn (TP zeroed, stage 1), and staff revert it by run id. */
class LegadoRenascerJobTest {

	/** The server's economy script, outside the tree: it confirms every call. */
	private static final ChampionsLegadoApi.Callback SCRIPT = new ChampionsLegadoApi.Callback() {
		// Every method answers "ok" whatever its arguments.
		public String comprar(String nome, String buff, String run) { return "ok"; }
		public String renasceu(String nome, String camadas, int nivel, String run) { return "ok"; }
		public String revertido(String nome, String camadas, int stages, String run) { return "ok"; }
		public String abrirPrestigio(String nome, String classe) { return "ok"; }
	};

	@Test
	void aRebirthIsAppliedAndRevertedByItsRunId() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "LegadoAdm", 2);
		ServerPlayer p = Palco.jogador(server, "Renascido", 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		dados.getStatus().setHasCreatedCharacter(true);
		// 900 is the value the revert must restore, so the last assertion checks this same number.
		dados.getResources().setTrainingPointsExact(BigInteger.valueOf(900));
		for (String id : MundoConfig.legado().sagasArcoInicial) {
			Saga saga = QuestRegistry.getSaga(id);
			for (Quest q : saga.getQuests()) dados.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey(saga.getId(), q.getId()));
		}
		ChampionsLegadoApi.configure(SCRIPT);
		try {
			// Joins each configured buff as buff=99 with ";" between them; for example, buffs a
			// and b give "a=99;b=99".
			String cheio = MundoConfig.legado().buffs.stream().map(b -> b + "=99").collect(Collectors.joining(";"));
			ChampionsLegadoApi.sincronizar("Renascido", cheio, 0, 0, false);
			assertEquals(1, Launcher.runCommand(adm, "/admmundo legado renascer Renascido"), Palco.falas(adm));
			assertEquals("ok", Palco.ultima(adm));
			assertEquals(1, LegadoServico.estagio(p));
			assertEquals(BigInteger.ZERO, dados.getResources().getTrainingPointsExact());

			Launcher.runCommand(adm, "/admmundo legado historico Renascido");
			// The run id is the first space-separated word of the history reply.
			String run = Palco.ultima(adm).split(" ")[0];
			assertTrue(Palco.ultima(adm).contains("0->1"), Palco.ultima(adm));
			assertEquals(1, Launcher.runCommand(adm, "/admmundo legado reverter Renascido " + run + " teste"), Palco.falas(adm));
			assertTrue(Palco.ultima(adm).startsWith("ok: Renascido voltou ao estágio 0"), Palco.ultima(adm));
			assertEquals(0, LegadoServico.estagio(p));
			assertEquals(BigInteger.valueOf(900), dados.getResources().getTrainingPointsExact());
		} finally {
			// Clearing the callback in finally keeps the script from staying configured for later
			// tests, even when an assertion fails.
			ChampionsLegadoApi.clear();
		}
	}
}
