package com.dragonminez.client.gui.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The equip screen puts a technique into the slot picked, on confirm. */
class TechniqueEquipJobTest {

	@Test
	void theTechniqueGoesIntoThePickedSlotOnConfirm() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "Equipador", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		try {
			d.getUltimateTree().adjustPoints(1);
			NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));
			assertTrue(d.getTechniques().hasPersonalTechnique("calmaria_ultimate"));

			Minecraft.m_91087_().m_91152_(new TechniqueEquipScreen(null, "calmaria_ultimate"));
			// The eight slot cards come first (slot 3 is the third), then confirm.
			host.type("click 3");
			host.type("click 9");
			assertEquals("calmaria_ultimate", d.getTechniques().getEquippedSlots()[2]);
		} finally {
			host.stop();
		}
	}
}
