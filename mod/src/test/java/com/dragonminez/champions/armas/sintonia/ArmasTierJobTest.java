/*
 * Checks /setarmatier on an op. It returns 0 with nothing held and 1 once an item is in the main
 * hand. /armassintonia ver then shows the tier, the rarity and the (etiqueta) marker, and
 * /setarmatier limpar removes the marker.
 */
package com.dragonminez.champions.armas.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** {@code /setarmatier} labels the held weapon's tier and rarity, and {@code limpar} takes the label off. */
class ArmasTierJobTest {

	@Test
	void theHeldWeaponIsLabelledAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "Ferreiro", 2);
		// Nothing is held yet, so the command must fail with 0.
		assertEquals(0, Launcher.runCommand(op, "/setarmatier 3 2"));

		op.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
		assertEquals(1, Launcher.runCommand(op, "/setarmatier 3 2"));
		Launcher.runCommand(op, "/armassintonia ver Ferreiro");
		// Both tier=3 raridade=2 and the (etiqueta) marker must appear in the last chat line.
		assertTrue(Palco.ultima(op).contains("tier=3 raridade=2") && Palco.ultima(op).contains("(etiqueta)"), Palco.ultima(op));

		assertEquals(1, Launcher.runCommand(op, "/setarmatier limpar"));
		Launcher.runCommand(op, "/armassintonia ver Ferreiro");
		// After limpar the marker must be gone from the last line.
		assertTrue(!Palco.ultima(op).contains("(etiqueta)"), Palco.ultima(op));
	}
}
