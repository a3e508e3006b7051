/*
 * Tests the client conversation screen, ConversaTela, against a live server. jogador connects a
 * player who already has a character, falar creates a quest NPC and posts a right-click on it, and
 * passos alternates server and client ticks so packets reach each side. The first test answers a
 * saga quest's pending choice with key 1 and checks that SagaMotorApi and the quest objective both
 * changed. The second registers a ConversaExtras source and checks whether the screen stays open
 * depending on what its escolher returns.
 */
package com.dragonminez.champions.conversa.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** In an open NPC conversation: the saga choice shown as cards and answered by key, and the option cards other parts add (ConversaExtras). */
class ConversaEscolhaJobTest {

	@Test
	void theSagaChoiceIsAnsweredFromTheConversationsCards() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = jogador(host, "ConversaEscolhe");
		try {
			PlayerQuestData q = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getPlayerQuestData();
			// Accepting beerus_saga:49 first gives whis a pending choice with three answers, and
			// objective 0 starts at 0.
			q.acceptQuest("beerus_saga:49");
			ConversaTela tela = falar(host, p, "whis");
			assertEquals(3, ConversaTela.escolhaPendente("whis").respostas().size());
			assertEquals(0, q.getObjectiveProgress("beerus_saga:49", 0));
			// Key 1 picks the first answer, and five paired ticks carry it to the server. There
			// the recorded choice becomes destruir and objective 0 rises to 1.
			tela.m_7933_(GLFW.GLFW_KEY_1, 0, 0);
			passos(host, 5);
			assertEquals("destruir", SagaMotorApi.escolha(p, "beerus_saga:49"));
			assertEquals(1, q.getObjectiveProgress("beerus_saga:49", 0));
			// answered: no longer restored on reopening
			assertNull(ConversaTela.escolhaPendente("whis"));
		} finally {
			Minecraft.m_91087_().m_91152_(null);
			host.stop();
		}
	}

	@Test
	void anExtraOptionCardIsShownAndHandedToItsSource() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = jogador(host, "ConversaExtra");
		List<String> escolhas = new ArrayList<>();
		// The source is registered under the same name that its action names, so the chosen card
		// comes back to it. It adds its one card only on node ouvinte_extra.
		ConversaExtras.registrar("teste_extra", new ConversaExtras.Fonte() {
			public void opcoes(String idNo, int entidade, boolean mestre, List<ConversaModelo.Opcao> saida) {
				if (idNo.equals("ouvinte_extra")) saida.add(ConversaModelo.Opcao.de("extra:teste", ConversaModelo.Tipo.CONVERSA, "teste",
						new ConversaModelo.Acao(ConversaModelo.Faz.EXTRA, "teste_extra", "fim", 0, 0)));
			}

			public boolean escolher(String idNo, int entidade, String extra) {
				escolhas.add(idNo + ":" + extra);
				// Returns false on the first call and true from the second call on. The test reads
				// false as keeping the screen open and true as closing it.
				return escolhas.size() > 1;
			}
		});
		try {
			ConversaTela tela = falar(host, p, "ouvinte_extra");
			tela.m_7933_(GLFW.GLFW_KEY_1, 0, 0);
			// the source answered false: the conversation stays
			assertEquals(List.of("ouvinte_extra:fim"), escolhas);
			assertSame(tela, Minecraft.m_91087_().f_91080_);
			// On the second press escolher returns true, so the screen shown is no longer a
			// ConversaTela.
			tela.m_7933_(GLFW.GLFW_KEY_1, 0, 0);
			assertEquals(2, escolhas.size());
			assertFalse(Minecraft.m_91087_().f_91080_ instanceof ConversaTela);
		} finally {
			// Removing the source in finally keeps it from adding cards to later conversations in
			// the same run.
			ConversaExtras.remover("teste_extra");
			Minecraft.m_91087_().m_91152_(null);
			host.stop();
		}
	}

	/** A player with a character on the started client, behind the login's official build check as the other tests begin. */
	private static ServerPlayer jogador(Launcher host, String nome) throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		ServerPlayer p = Palco.jogador(host.server(), nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		// The character flag is set before connectClient, so the client joins as a player who
		// already has a character.
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		return p;
	}

	/** Right-clicks a quest NPC of that id: the conversation opens on the client. */
	private static ConversaTela falar(Launcher host, ServerPlayer p, String npcId) throws InterruptedException {
		QuestNPCEntity npc = MainEntities.QUEST_NPC.get().m_20615_(host.server().overworld());
		npc.setNpcId(npcId);
		host.server().overworld().m_7967_(npc);
		// The interact event is posted straight on the Forge bus, so no real click or reach check
		// takes part in opening the conversation.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, npc));
		passos(host, 5);
		// If the screen open after five steps is some other Screen type, this cast throws and the
		// test fails here.
		return (ConversaTela) Minecraft.m_91087_().f_91080_;
	}

	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Each step ticks the server, then the client, then sleeps 20 ms, so packets sent from
			// either side are handled before the next step.
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
