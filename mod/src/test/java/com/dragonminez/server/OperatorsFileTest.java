package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The server's operators are those its ops.json names: one of them may use the staff's vanish; another player may not. */
class OperatorsFileTest {

	private static ServerPlayer join(MinecraftServer server, String name) {
		ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		return player;
	}

	@Test
	void anOperatorListedInOpsJsonVanishes() throws Exception {
		Path ops = Path.of("ops.json");
		UUID keeper = UUID.nameUUIDFromBytes("Keeper".getBytes(StandardCharsets.UTF_8));
		Files.writeString(ops, "[{\"uuid\":\"" + keeper + "\",\"name\":\"Keeper\",\"level\":2,\"bypassesPlayerLimit\":false}]");
		try {
			MinecraftServer server = Launcher.start("Visitor").server();
			// Both begin behind the login's official build check, which turns every joining player away here.
			ServerPlayer first = join(server, "Newcomer");
			ServerPlayer listed = join(server, "Keeper");

			assertEquals(0, Launcher.runCommand(first, "/dmzvanish ligar"));
			assertEquals(1, Launcher.runCommand(listed, "/dmzvanish ligar"));
		} finally {
			Files.deleteIfExists(ops);
		}
	}
}
