package com.dragonminez.champions.armas.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Weapon attunement staff command: a mastery rank set with {@code /armassintonia maestria} is read back by {@code ver}. */
class ArmasSintoniaComandoJobTest {

	@Test
	void masterySetIsReadBack() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "SintArmaOp", 2);
		Palco.jogador(server, "SintArmaAluno", 0);

		assertEquals(1, Launcher.runCommand(op, "/armassintonia maestria SintArmaAluno 5"));
		assertEquals(1, Launcher.runCommand(op, "/armassintonia ver SintArmaAluno"));
		assertTrue(Palco.ultima(op).contains("SintArmaAluno §7ativo=true maestria=5 "), Palco.ultima(op));
	}
}
