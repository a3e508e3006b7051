/*
 * Starts a test host with a client, puts a fresh player on the Namek level and connects the
 * client. It then opens a ChatScreen and sends a ManagedDragonS2C RITUAL packet placed at the
 * player's own position. After three client ticks the current screen must be null, which shows
 * that entering the ritual scene closed the chat. The finally block clears the screen and stops
 * the host whatever the outcome.
 */
package com.dragonminez.champions.esferas;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.dragon.ManagedDragonS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A Porunga ritual on Namek takes the client into its scene, which closes a screen open near the altar. */
class EsferasPorungaJobTest {

	@Test
	void theRitualSceneClosesAScreenOpenNearTheAltar() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		try {
			ServerLevel namek = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("PorungaVe".getBytes(StandardCharsets.UTF_8)), "PorungaVe");
			// Begins behind the login's official build check, which turns every joining player away here.
			ServerPlayer player = new ServerPlayer(server, namek, profile);
			// The player is added to the server's player list before the client connects to it.
			server.getPlayerList().addPlayer(player);
			Launcher.connectClient(player);

			mc.m_91152_(new ChatScreen(""));
			assertInstanceOf(ChatScreen.class, mc.f_91080_);
			// The dragon is placed at the player's own block position, so the open screen counts
			// as being near the altar.
			NetworkHandler.sendToPlayer(new ManagedDragonS2C("dragonminez:namek", player.m_20183_(), 0L, "RITUAL"), player);
			// The packet is handled on client ticks, so the client gets three ticks before the
			// check.
			for (int i = 0; i < 3; i++) Launcher.clientTick();
			assertNull(mc.f_91080_, "the scene closes the open screen");
		} finally {
			mc.m_91152_(null);
			host.stop();
		}
	}
}
