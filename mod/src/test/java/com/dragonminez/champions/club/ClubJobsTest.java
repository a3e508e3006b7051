package com.dragonminez.champions.club;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.club.cliente.CantoMenuBotao;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dbchampions.core.api.ChampionsCantoApi;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The menu corner's chip row: a chip the core hands the player shows in the stats menu, and its click runs its command on the server. */
class ClubJobsTest {

	@Test
	void aChipInTheStatsMenuSendsItsCommand() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "ClubChip", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			assertTrue(ChampionsCantoApi.definir("ClubChip", "{\"id\":\"club\",\"icone\":\"coroa_club\",\"comando\":\"hakai estado\"}"));
			host.type("key key.dragonminez.stats_menu");
			assertInstanceOf(CharacterStatsScreen.class, Minecraft.m_91087_().f_91080_);
			int chip = 1;
			while (!(host.buttons().get(chip - 1) instanceof CantoMenuBotao)) chip++;
			host.type("click " + chip);
			assertEquals("dmz.hakai.estado.ativas 0 2", Palco.ultima(player));
		} finally {
			host.stop();
		}
	}
}
