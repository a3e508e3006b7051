package com.dragonminez.champions.linhagem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.dragonminez.common.events.DMZEvent;

import host.Launcher;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The racial tree's admin command: points set, a node unlocked and locked, a receipt granted once. */
class LinhagemJobsTest {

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

		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin pontos LinhaAlvo definir 5"), Palco.falas(staff));
		assertEquals(5, ChampionsLinhagemApi.points(id));
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin desbloquear LinhaAlvo 0.0"), Palco.falas(staff));
		assertTrue(ChampionsLinhagemApi.isUnlocked(id, "0.0"));
		assertEquals(0, Launcher.runCommand(staff, "/linhagemadmin desbloquear LinhaAlvo 0.0"));
		assertTrue(Palco.ultima(staff).contains("já desbloqueado"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/linhagemadmin bloquear LinhaAlvo 0.0"), Palco.falas(staff));
		assertFalse(ChampionsLinhagemApi.isUnlocked(id, "0.0"));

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
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:6");
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "saiyan_saga:6", null, List.of(p)));
		Palco.ticks(server, 5);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(p, "saiyan_saga:6", null, List.of(p)));
		Palco.ticks(server, 5);
		assertEquals(antes + LinhagemConfig.get().pontos.story, ChampionsLinhagemApi.totalPoints(id));
		assertTrue(ChampionsLinhagemApi.listReceipts(id).contains("story:saiyan_saga:6"), ChampionsLinhagemApi.listReceipts(id));
	}
}
