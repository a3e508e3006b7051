package com.dragonminez.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.mojang.blaze3d.platform.InputConstants;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.Test;

/** The mouse wheel in game: with Ctrl held it turns the technique page and the hotbar stays; without, the hotbar moves. */
class TechniquePagesWheelTest {

	/** GLFW's left Ctrl. */
	private static final int LEFT_CONTROL = 341;

	@Test
	void theWheelWithCtrlHeldTurnsTheTechniquePage() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		Launcher.connectClient(Palco.jogador(host.server(), "Roda", 0));
		Minecraft mc = Minecraft.m_91087_();
		try {
			mc.m_91152_(null);
			Inventory inventory = mc.f_91074_.m_150109_();
			inventory.f_35977_ = 0;
			InputConstants.setDown(LEFT_CONTROL, true);
			mc.f_91067_.m_91526_(mc.m_91268_().m_85439_(), 0.0, -1.0);
			assertEquals(1, TechniquePages.page());
			assertEquals(0, inventory.f_35977_);
			InputConstants.setDown(LEFT_CONTROL, false);
			mc.f_91067_.m_91526_(mc.m_91268_().m_85439_(), 0.0, -1.0);
			assertEquals(1, TechniquePages.page());
			assertEquals(1, inventory.f_35977_);
		} finally {
			InputConstants.setDown(LEFT_CONTROL, false);
			TechniquePages.reset();
			host.stop();
		}
	}
}
