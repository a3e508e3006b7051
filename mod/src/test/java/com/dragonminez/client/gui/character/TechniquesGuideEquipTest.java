package com.dragonminez.client.gui.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The lineage menu's techniques guide lists the unlocked techniques; one, then a slot, equips it. */
class TechniquesGuideEquipTest {

	@Test
	void aTechniqueOfTheGuideGoesIntoTheSlotPicked() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Guia", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(p);
		Minecraft mc = Minecraft.m_91087_();
		try {
			d.getUltimateTree().adjustPoints(1);
			NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));

			host.type("/linhagem");
			Launcher.clientTick();
			// Shift+Tab steps from the lineage guide back to the techniques guide, once the page has faded.
			host.type("hold key.keyboard.left.shift 2");
			host.type("key key.keyboard.tab");
			for (int i = 0; i < 60 && !(mc.f_91080_ instanceof SkillsMenuScreen); i++) {
				Thread.sleep(50L);
				Launcher.clientTick();
			}
			assertInstanceOf(SkillsMenuScreen.class, mc.f_91080_);
			host.type("click " + host.buttons().size());
			assertInstanceOf(TechniqueEquipScreen.class, mc.f_91080_);
			// The eight slot cards come first (slot 3 is the third), then confirm.
			host.type("click 3");
			host.type("click 9");
			assertEquals("calmaria_ultimate", d.getTechniques().getEquippedSlots()[2]);
		} finally {
			// The menu keeps its last tab for the game's whole run; the next test's game opens on its stats.
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
