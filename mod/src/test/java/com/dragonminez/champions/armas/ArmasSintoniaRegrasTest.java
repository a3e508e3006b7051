/*
 * Checks that an attunement config with all three ratios at zero still loads and still gives a
 * state. The file is overwritten and reloaded by command. A weapon given 100 added damage and
 * labelled tier 1, rarity 0 is held, and /armassintonia ver must show the PvE line as
 * SINTONIZANDO. In the finally block the earlier text is put back, or the file deleted, and the
 * config is loaded again.
 */
package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaConfig;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Weapon attunement with the ratios the config file accepts. */
class ArmasSintoniaRegrasTest {

	@Test
	void zeroRatiosStillComputeTheAttunement() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "RazaoZeroOp", 2);
		Path arquivo = ArmasSintoniaConfig.caminho();
		// Null records that the file was absent, so cleanup deletes it rather than rewriting it.
		String antes = Files.exists(arquivo) ? Files.readString(arquivo, StandardCharsets.UTF_8) : null;
		try {
			Files.createDirectories(arquivo.getParent());
			Files.writeString(arquivo, "{\"ativo\": true, \"razaoBase\": 0, \"razaoPorTier\": 0, \"razaoPorRaridade\": 0}",
				StandardCharsets.UTF_8);
			// The reload must accept the zero ratios and return 1; the op's chat is the failure
			// message.
			assertEquals(1, Launcher.runCommand(op, "/armassintonia recarregar"), Palco.falas(op));

			// A tier-1 comum weapon of 100 damage, above a holder with no mastery.
			ItemStack arma = new ItemStack(Items.f_42383_);
			// Adds an ADDITION modifier of 100.0 named dano, applied in the MAINHAND slot; a
			// random UUID keeps it distinct.
			arma.m_41643_(Attributes.f_22281_, new AttributeModifier(UUID.randomUUID(), "dano", 100.0,
				AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
			op.m_8061_(EquipmentSlot.MAINHAND, arma);
			// Labels the held weapon tier 1, rarity 0, the comum tier-1 case described above.
			assertEquals(1, Launcher.runCommand(op, "/setarmatier 1 0"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/armassintonia ver RazaoZeroOp"), Palco.falas(op));
			// With zero ratios the status must still read SINTONIZANDO, and the last chat line is
			// shown if it does not.
			assertTrue(Palco.ultima(op).contains("PvE: SINTONIZANDO"), Palco.ultima(op));
		} finally {
			if (antes == null) Files.deleteIfExists(arquivo);
			else Files.writeString(arquivo, antes, StandardCharsets.UTF_8);
			// Loads the restored file so the zero ratios do not carry into other tests.
			ArmasSintoniaConfig.carregar();
		}
	}
}
