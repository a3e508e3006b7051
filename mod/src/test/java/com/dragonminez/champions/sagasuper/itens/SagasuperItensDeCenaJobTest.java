/*
 * Checks that a pudding whose tag holds a dmz_t13_cena string is refused when the player starts
 * using it from the main hand, while an untagged pudding does start being used.
 */
package com.dragonminez.champions.sagasuper.itens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sagasuper.SuperItens;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Scene items: a pudding marked for a scene cannot be started eating; a plain one can. */
class SagasuperItensDeCenaJobTest {

	@Test
	void sceneFoodCannotBeEaten() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CenaPudim", 0);
		ItemStack cena = new ItemStack(SuperItens.item("pudim"));
		// Here the key holds a string; SagasuperJobsTest stores a boolean under the same key and
		// expects the same refusal.
		cena.m_41784_().m_128359_("dmz_t13_cena", "beerus_teste");
		p.m_8061_(EquipmentSlot.MAINHAND, cena);
		p.m_6672_(InteractionHand.MAIN_HAND);
		assertFalse(p.m_6117_(), "scene pudding started being eaten");

		p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(SuperItens.item("pudim")));
		p.m_6672_(InteractionHand.MAIN_HAND);
		assertTrue(p.m_6117_(), "a plain pudding could not be eaten");
		// Use of the plain pudding is stopped at the end so the player is not left mid-use.
		p.m_5810_();
	}
}
