/*
 * Three checks on the saga engine. The first starts a client, accepts beerus_saga:49 and talks to
 * "whis", which opens EscolhaTela. Pressing 2 there must store "guardar", move the objective to 1,
 * and make the feat check answer 1 for that feat and 0 for another. The second runs the info and
 * channel commands as a level-2 player, then checks that a level-0 player gets 0 from info. The
 * third parses a two-entry stage list given out of order and checks its sorted result.
 */
package com.dragonminez.champions.sagamotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sagamotor.cliente.EscolhaTela;
import com.dragonminez.champions.sagamotor.logica.TrocaPalcoRegras;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonParser;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Saga engine: the question's answer is kept and the feat checked by staff; the admin and channel commands report. */
class SagaMotorJobsTest {

	@Test
	void theAnsweredChoiceIsKeptAndItsFeatChecked() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The language file is written before the client starts and marked configured, so the
		// client comes up in English without asking.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer aluno = Palco.jogador(host.server(), "Discipulo", 2);
			Launcher.connectClient(aluno);
			PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, aluno).orElseThrow(IllegalStateException::new)
					.getPlayerQuestData();
			data.acceptQuest("beerus_saga:49");
			QuestService.talkTo(aluno, "whis");
			Screen tela = Minecraft.m_91087_().f_91080_;
			assertTrue(tela instanceof EscolhaTela, String.valueOf(tela));

			// Key 2 picks the answer on the open question screen; the next assertion shows it maps
			// to "guardar".
			tela.m_7933_(GLFW.GLFW_KEY_2, 0, 0);
			Palco.ticks(host.server(), 2);
			assertEquals("guardar", SagaMotorApi.escolha(aluno, "beerus_saga:49"));
			// The talk objective counts only once the answer is in, going from 0 to 1.
			assertEquals(1, data.getObjectiveProgress("beerus_saga:49", 0));
			assertEquals(1, Launcher.runCommand(aluno, "/dmzsagamotor feito Discipulo beerus_49_guardar"));
			// The feat of the option not taken must not be set, so the command returns 0.
			assertEquals(0, Launcher.runCommand(aluno, "/dmzsagamotor feito Discipulo beerus_49_criar"));
		} finally {
			host.stop();
		}
	}

	@Test
	void staffSeeTheEngineAndAPlayersChannel() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Sabio", 2);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsagamotor info"));
		assertTrue(Palco.falas(staff).contains("[saga_motor] ativo=true"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga canal Sabio concluir"));
		assertTrue(Palco.falas(staff).contains("[canal] Sabio nao tem canal armado"), Palco.falas(staff));
		// A level-0 player is refused the info command and gets 0.
		assertEquals(0, Launcher.runCommand(Palco.jogador(server, "Leigo", 0), "/dmzsagamotor info"));
	}

	@Test
	void aShortStageListOutOfOrderStartsOnTheLowestStageAndAdvances() {
		// "b" carries vida 0.5 and "a" carries nothing; after reading, "a" comes first with
		// trigger NENHUM, and the second stage gets PROGRESSO.
		TrocaPalcoRegras r = TrocaPalcoRegras.ler(JsonParser.parseString("[{\"marcador\": \"b\", \"vida\": 0.5}, {\"marcador\": \"a\"}]"));
		assertEquals("a", r.palcos.get(0).id());
		assertEquals(TrocaPalcoRegras.Gatilho.NENHUM, r.palcos.get(0).gatilho());
		assertEquals(TrocaPalcoRegras.Gatilho.PROGRESSO, r.palcos.get(1).gatilho());
	}
}
