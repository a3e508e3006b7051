/*
 * Tests two rules. With the registry filled to ArtefatosRegistro.MAX item marks, a piece marked
 * DESTRUIDA must still be refused for deposit. And /artefatosadmin vestir, given the rarity COMUM
 * in capitals, must dress the player with pieces whose rarity is stored as lower-case comum.
 */
package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The piece registry at its cap, and the staff dress command. */
class ArtefatosRegrasTest {

	@Test
	void aPieceDestroyedWhileTheRegistryIsFullCannotBeDepositedAgain() {
		ArtefatosRegistro registro = new ArtefatosRegistro();
		UUID dono = UUID.randomUUID();
		// Fills the registry to its cap before the destroyed mark, so the check runs with the
		// registry full.
		for (int i = 0; i < ArtefatosRegistro.MAX; i++) registro.marcar("item-" + i, ArtefatosRegistro.ITEM, dono);
		registro.marcar("quebrada", ArtefatosRegistro.DESTRUIDA, dono);
		// Same owner as every mark above, so only the DESTRUIDA mark sets this id apart.
		assertFalse(registro.podeDepositar("quebrada", dono, false));
	}

	@Test
	void theDressCommandTakesTheRarityInAnyCase() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "VestirOp", 2);
		assertEquals(1, Launcher.runCommand(op, "/artefatosadmin vestir VestirOp padrao COMUM 0"), Palco.falas(op));
		ArtefatosConta conta = ArtefatosConta.ler(op);
		List<String> raridades = new ArrayList<>();
		// Rarities are gathered from both the worn slots and the bag, so every piece the command
		// left is checked.
		conta.slots.values().forEach(p -> raridades.add(p.raridade));
		conta.bolsa.forEach(p -> raridades.add(p.raridade));
		assertFalse(raridades.isEmpty(), Palco.falas(op));
		// Every piece must store comum in lower case, whatever case was typed.
		for (String r : raridades) assertEquals("comum", r, Palco.falas(op));
	}
}
