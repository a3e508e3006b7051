/*
 * Starts the shipped recorte world boss at a new point through /admbosses and hits its body once.
 * It then checks the command replies in order and that the body is gone once the event is stopped.
 * The admin is added to the player list directly and made op level 2 before any command runs.
 */
package com.dragonminez.champions.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A public boss event runs from the shipped boss fight files: started by an admin, fought, settled. */
class BossPublicoDadosTest {

	@Test
	void adminStartsTheShippedWorldBossWhichIsHitAndSettled() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("BossAdmin".getBytes(StandardCharsets.UTF_8)), "BossAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 2);
		for (int i = 0; i < 5; i++) Launcher.tick(server);

		Launcher.runCommand(admin, "/admbosses ponto criar praca_teste boss aqui");
		Launcher.runCommand(admin, "/admbosses iniciar mundial recorte praca_teste");
		Launcher.runCommand(admin, "/admbosses fase luta");
		// The first RecorteCorpoEntity in the overworld is taken. This assumes no other recorte
		// body is present.
		RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
				.filter(e -> e instanceof RecorteCorpoEntity).findFirst().orElseThrow();
		// Health is read before the 10-damage hit so the drop can be compared after it.
		float vida = corpo.m_21223_();
		corpo.m_6469_(admin.m_269291_().m_269075_(admin), 10.0F);
		assertTrue(corpo.m_21223_() < vida, "the boss body took no hit");
		for (int i = 0; i < 5; i++) Launcher.tick(server);
		Launcher.runCommand(admin, "/admbosses status");
		Launcher.runCommand(admin, "/admbosses parar");

		// The replies are read in the order they came. The last two are the status reply and the
		// parar reply.
		List<String> r = admin.receivedMessages().stream().map(Component::getString).toList();
		assertTrue(r.contains("[bosses] iniciar: ok"), r.toString());
		// The status line, second from the end, must name the boss and its phase as " recorte luta
		// ".
		assertTrue(r.get(r.size() - 2).contains(" recorte luta "), r.get(r.size() - 2));
		assertEquals("[bosses] parar: ok", r.get(r.size() - 1));
		// Once parar settles the event, the body must no longer be present.
		assertFalse(corpo.m_6084_(), "the boss body stays after the event settled");
	}
}
