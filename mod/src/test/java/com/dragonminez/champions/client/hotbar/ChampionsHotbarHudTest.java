/*
 * A player with a created character is connected to a started client. A Pre render event for the
 * vanilla HOTBAR overlay is then posted on the Forge bus, and the event must come back cancelled.
 * Cancelling the event is how the game's own hotbar gets skipped.
 */
package com.dragonminez.champions.client.hotbar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** When the game draws its HUD, the mod's hotbar takes the place of the game's own. */
class ChampionsHotbarHudTest {

	@Test
	void theHudDrawsTheModHotbarInsteadOfTheGames() throws Exception {
		Files.createDirectories(Path.of("config"));
		// configured=true keeps the first-login language picker closed.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Viewer".getBytes(StandardCharsets.UTF_8)), "Viewer");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// The character is marked as created before the client connects.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			Minecraft mc = Minecraft.m_91087_();
			// The event is built by hand for the HOTBAR overlay type with a partial tick of 0,
			// using a GuiGraphics over the client's buffer source.
			RenderGuiOverlayEvent.Pre hotbar = new RenderGuiOverlayEvent.Pre(mc.m_91268_(),
					new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.0F, VanillaGuiOverlay.HOTBAR.type());
			MinecraftForge.EVENT_BUS.post(hotbar);
			// Some listener on the bus must have cancelled the event.
			assertTrue(hotbar.isCanceled());
		} finally {
			host.stop();
		}
	}
}
