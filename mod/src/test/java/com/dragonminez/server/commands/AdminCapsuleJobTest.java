/*
 * Checks /admcapsula criar: a known attribute with a positive amount must return 1 and add one
 * item. An unknown attribute, a zero amount or a non-numeric amount must return 0 and add nothing.
 * capsulas counts every item in the player's slots, not capsules alone, so the checks rest on the
 * difference before and after, or on a start of zero.
 */
package com.dragonminez.server.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /admcapsula: staff hand out a stat capsule of a chosen attribute and amount. */
class AdminCapsuleJobTest {

	/**
	 * Adds up the count of each non-empty stack over all slots, whatever the item.
	 */
	private static int capsulas(ServerPlayer p) {
		int n = 0;
		for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
			ItemStack s = p.m_150109_().m_8020_(i);
			if (!s.m_41619_()) n += s.m_41613_();
		}
		return n;
	}

	@Test
	void aCapsuleIsPutInTheInventory() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		int antes = capsulas(staff);
		// The replies are passed as the failure message, so a refused command shows why.
		assertEquals(1, Launcher.runCommand(staff, "/admcapsula criar STR 10"), Palco.falas(staff));
		assertEquals(antes + 1, capsulas(staff));
	}

	@Test
	void unknownAttributesAndAmountsBelowOneAreRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		assertEquals(0, Launcher.runCommand(staff, "/admcapsula criar LUK 10"));
		assertEquals(0, Launcher.runCommand(staff, "/admcapsula criar STR 0"));
		assertEquals(0, Launcher.runCommand(staff, "/admcapsula criar STR abc"));
		// Expects 0, so this relies on a new player starting with every slot empty.
		assertEquals(0, capsulas(staff));
	}
}
