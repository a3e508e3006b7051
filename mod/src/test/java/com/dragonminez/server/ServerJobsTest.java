/*
 * Runs admin commands through Launcher.runCommand and checks their result code and the reply read
 * back through Palco.ultima or Palco.falas. Each test gets its server from Palco.servidor and its
 * players from Palco.jogador, passing a number with each name. The last two tests cover the Daima
 * realm gate for a player without the saga step, and the damage rule for a quest enemy. That enemy
 * is a saga_saibaman1 tagged with a quest key and its owner's UUID, and it takes hits only from
 * that owner.
 */
package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Server admin commands (combat state, the forms editor, quest-kill safety), the Daima realm gate and quest enemies kept to their party. */
class ServerJobsTest {

	@Test
	void combatStatusShowsAnIdlePlayer() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "CombatStatusOp", 2);

		// A player who has just joined is expected to report exactly "idle", with result 1.
		assertEquals(1, Launcher.runCommand(op, "/dmzcombat status CombatStatusOp"));
		assertEquals("CombatStatusOp: idle", Palco.ultima(op));
	}

	@Test
	void formsEditorSendsTheCatalog() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "FormsEditorOp", 4);

		assertEquals(1, Launcher.runCommand(op, "/dmzforms editor"));
		assertEquals("Opening the server forms editor...", Palco.ultima(op));
	}

	@Test
	void questKillDiagnosisCountsOpenKillObjectives() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "MissaoDiagOp", 2);

		// The result code is not checked here, only that the replies hold the diagnosis line. A
		// new player has no open kill objectives, so the count is 0.
		Launcher.runCommand(op, "/admmissao diag MissaoDiagOp");
		assertTrue(Palco.falas(op).contains("[admmissao] MissaoDiagOp: 0 objetivo(s) de abate aberto(s); reconciliacao ligada"), Palco.falas(op));
	}

	@Test
	void theDemonRealmIsLockedBeforeTheSagaStep() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ReinoFechado", 0);

		// This player has not completed daima_saga:3, unlike the one in DemonRealmTravelJobTest,
		// so the command is expected to return 0. The reply is matched on the translation key
		// prefix, not on translated text.
		assertEquals(0, Launcher.runCommand(player, "/dmzreino entrar"));
		assertTrue(Palco.ultima(player).startsWith("message.dragonminez.daima.travel_"), Palco.ultima(player));
	}

	@Test
	void aQuestEnemyTakesHitsOnlyFromItsQuestsPlayers() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer dono = Palco.jogador(server, "MissaoDono", 0);
		ServerPlayer estranho = Palco.jogador(server, "MissaoEstranho", 0);
		// The owner completes the quest before the enemy spawns, so the quest is already done when
		// the hits land.
		StatsProvider.get(StatsCapability.INSTANCE, dono).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:1");
		LivingEntity inimigo = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(
				new ResourceLocation("dragonminez", "saga_saibaman1")).m_20615_(server.overworld());
		// The enemy is placed 2 blocks along x from the owner, at the owner's height.
		inimigo.m_6027_(dono.m_20185_() + 2, dono.m_20186_(), dono.m_20189_());
		// Both persistent-data tags are written before m_7967_ adds the enemy to the world.
		inimigo.getPersistentData().m_128359_("dmz_quest_key", "saiyan_saga:1");
		inimigo.getPersistentData().m_128359_("dmz_quest_owner", dono.m_20148_().toString());
		server.overworld().m_7967_(inimigo);

		// The same 2-point hit is expected to return false when the stranger is its source and
		// true when the owner is.
		assertFalse(inimigo.m_6469_(inimigo.m_269291_().m_269075_(estranho), 2F));
		assertTrue(inimigo.m_6469_(inimigo.m_269291_().m_269075_(dono), 2F));
	}
}
