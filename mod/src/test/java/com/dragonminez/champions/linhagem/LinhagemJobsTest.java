/*
 * Exercises the racial tree from three sides. The /linhagemadmin command edits a human's points,
 * node unlocks and receipts. The QuestCompletedEvent path pays story points once per quest. An
 * unlocked Namekian node keeps a player alive through a 10000 damage zombie hit and leaves a
 * LinhagemCorpoEntity nearby. Results are read back through ChampionsLinhagemApi by the player's
 * UUID string.
 */
package com.dragonminez.champions.linhagem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.dragonminez.common.events.DMZEvent;

import host.Launcher;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The racial tree: the admin command, points from story receipts, and a passive that leaves a body behind. */
class LinhagemJobsTest {

	/**
	 * Makes a level 0 player whose stats mark a created character of race human, the starting
	 * state the first two tests share.
	 */
	private static ServerPlayer humano(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getCharacter().setRace("human");
		return p;
	}

	@Test
	void adminCommandEditsPointsNodesAndReceipts() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "LinhaStaff", 2);
		ServerPlayer alvo = humano(server, "LinhaAlvo");
		String id = alvo.m_20148_().toString();

		// definir sets the points to exactly 5; unlocking node 0.0 succeeds, a second unlock
		// returns 0 with the "já desbloqueado" reply, and bloquear undoes it.
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin pontos LinhaAlvo definir 5"), Palco.falas(staff));
		assertEquals(5, ChampionsLinhagemApi.points(id));
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin desbloquear LinhaAlvo 0.0"), Palco.falas(staff));
		assertTrue(ChampionsLinhagemApi.isUnlocked(id, "0.0"));
		assertEquals(0, Launcher.runCommand(staff, "/linhagemadmin desbloquear LinhaAlvo 0.0"));
		assertTrue(Palco.ultima(staff).contains("já desbloqueado"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin bloquear LinhaAlvo 0.0"), Palco.falas(staff));
		assertFalse(ChampionsLinhagemApi.isUnlocked(id, "0.0"));

		// Grants are keyed by receipt: 2 points under story:teste succeed once and the repeat
		// returns 0, so the total rises by 2, not 4.
		int antes = ChampionsLinhagemApi.totalPoints(id);
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin conceder LinhaAlvo 2 story:teste"), Palco.falas(staff));
		assertEquals(0, Launcher.runCommand(staff, "/linhagemadmin conceder LinhaAlvo 2 story:teste"));
		assertEquals(antes + 2, ChampionsLinhagemApi.totalPoints(id));
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin recibos LinhaAlvo"));
		assertTrue(Palco.ultima(staff).contains("story:teste"), Palco.ultima(staff));
	}

	@Test
	void aFinishedStoryQuestGivesItsPointsOnce() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = humano(server, "LinhaHistoria");
		String id = p.m_20148_().toString();
		int antes = ChampionsLinhagemApi.totalPoints(id);
		// The quest is completed in the stats before the event is posted. The event is then posted
		// twice with ticks between, so the total must rise by exactly one story award. The receipt
		// story:saiyan_saga:6 must be recorded.
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:6");
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "saiyan_saga:6", null, List.of(p)));
		Palco.ticks(server, 5);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "saiyan_saga:6", null, List.of(p)));
		Palco.ticks(server, 5);
		assertEquals(antes + LinhagemConfig.get().pontos.story, ChampionsLinhagemApi.totalPoints(id));
		assertTrue(ChampionsLinhagemApi.listReceipts(id).contains("story:saiyan_saga:6"), ChampionsLinhagemApi.listReceipts(id));
	}

	@Test
	void aNamekianSavedFromALethalHitLeavesACocoonBody() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "LinhaMestre", 2);
		ServerPlayer p = Palco.jogador(server, "LinhaCasulo", 0);
		// The race is set by hand to namekian here, and staff unlock node 0.4 before the zombie
		// appears.
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getCharacter().setRace("namekian");
		// The fourth node of the first column is the Namekian rebuild: a cocoon that saves its owner once a fight.
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin desbloquear LinhaCasulo 0.4"), Palco.falas(staff));
		// The zombie is spawned one block away and given two ticks, so the hit's source, built
		// from it, is a mob in the world.
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		z.m_6034_(p.m_20185_() + 1.0D, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(z);
		Palco.ticks(server, 2);
		// 10000 damage is far beyond the player's health, so staying alive shows the node acted,
		// and the search within 8 around him then looks for the body it left.
		p.m_6469_(p.m_269291_().m_269333_(z), 10_000.0F);
		assertTrue(p.m_6084_(), "health " + p.m_21223_());
		assertFalse(p.m_284548_().m_6443_(LinhagemCorpoEntity.class, p.m_20191_().m_82400_(8.0), e -> true).isEmpty());
	}
}
