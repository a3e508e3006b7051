package com.dragonminez;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Commands the start registers or that reach their channel: the codes admin, the Christmas bosses, the music. */
class JoinedCommandsTest {

	private static ServerPlayer staff(String name) {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		server.getPlayerList().op(profile, 4);
		return player;
	}

	private static String lastReply(ServerPlayer player) {
		return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
	}

	/** /codigosadmin status reports the codes mechanic, as the config's note and the staff alert name it. */
	@Test
	void codesAdminStatusAnswers() {
		ServerPlayer admin = staff("CodesAdmin");
		assertEquals(1, Launcher.runCommand(admin, "/codigosadmin status"));
		assertTrue(lastReply(admin).startsWith("mecânica "), lastReply(admin));
	}

	/** /natalchefe status answers from the Christmas bosses. */
	@Test
	void christmasBossesStatusAnswers() {
		ServerPlayer admin = staff("BossesAdmin");
		assertEquals(1, Launcher.runCommand(admin, "/natalchefe status"));
		assertTrue(lastReply(admin).startsWith("\u00a7b[Chefes do Natal]"), lastReply(admin));
	}

	/** A key of musica_combate.json, played with /admmusica tocar, goes to the player on the music channel. */
	@Test
	void musicReachesThePlayerOnItsChannel() throws Exception {
		ServerPlayer admin = staff("MusicAdmin");
		new ServerGamePacketListenerImpl(admin.m_20194_(), admin);
		EmbeddedChannel connection = (EmbeddedChannel) admin.connection.connection.channel();
		Path table = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("musica_combate.json");
		String original = Files.isRegularFile(table) ? Files.readString(table, StandardCharsets.UTF_8) : null;
		try {
			Files.writeString(table, "{\"chaves\": {\"boss.teste\": \"teste\"}}", StandardCharsets.UTF_8);
			assertEquals(1, Launcher.runCommand(admin, "/admmusica recarregar"));
			assertEquals(1, Launcher.runCommand(admin, "/admmusica tocar MusicAdmin boss.teste"));
		} finally {
			if (original == null) Files.delete(table);
			else Files.writeString(table, original, StandardCharsets.UTF_8);
			Launcher.runCommand(admin, "/admmusica recarregar");
		}
		List<String> channels = new ArrayList<>();
		for (Object sent; (sent = connection.readOutbound()) != null; ) {
			if (sent instanceof ClientboundCustomPayloadPacket packet) channels.add(packet.m_132042_().toString());
		}
		assertTrue(channels.contains("dragonminez:musica"), channels.toString());
	}
}
