package com.dragonminez.client.gui.character;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The mission board's drop button leads to the drop screen, where a mission is picked, then dropped on confirm. */
class MissionDropJobTest {

	private static void clicar(Launcher host, String chave) {
		int n = 1;
		while (!host.buttons().get(n - 1).m_6035_().getString().equals(chave)) n++;
		host.type("click " + n);
	}

	@Test
	void aMissionIsPickedThenDroppedOnConfirm() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "Desistente", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		try {
			// An addon's mission, started for the player.
			assertTrue(ChampionsMissionApi.beginMission("teste:treino", "teste_treino") && ChampionsMissionApi.addObjective("teste:treino", "golpes", 3)
					&& ChampionsMissionApi.publishMission("teste:treino") && ChampionsMissionApi.startByName("Desistente", "teste:treino"));
			// The mission reaches the client with the next syncs.
			for (int i = 0; i < 20; i++) {
				Launcher.tick(server);
				Launcher.clientTick();
			}

			mc.m_91152_(new MissionBoardScreen());
			clicar(host, "gui.dragonminez.missions.drop_quest");
			assertInstanceOf(MissionDropScreen.class, mc.f_91080_);
			clicar(host, "gui.dragonminez.missions.drop");
			// Picking a row sends nothing: the mission is dropped only on confirm.
			assertTrue(ChampionsMissionApi.isActiveByName("Desistente", "teste:treino"));
			clicar(host, "gui.dragonminez.missions.confirm_drop");

			assertInstanceOf(MissionBoardScreen.class, mc.f_91080_);
			assertFalse(ChampionsMissionApi.isActiveByName("Desistente", "teste:treino"));
		} finally {
			host.stop();
		}
	}
}
