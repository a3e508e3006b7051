/*
 * Checks the restraint guard against one saga_ginyu mob and two pigs. Riding is tried with the
 * same call and force set to true: the saga mob is refused and a pig is accepted. A lead
 * interaction is then posted on the Forge bus with the item in the main hand; it is cancelled for
 * the saga mob and not for the pig.
 */
package com.dragonminez.champions.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** The restraint guard: a mod mob may not ride, nor be put on a lead; a plain mob may ride. */
class NpcJobsTest {

	@Test
	void aModMobNeitherRidesNorTakesALead() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Laçador", 0);
		Entity saga = EntityType.m_20632_("dragonminez:saga_ginyu").orElseThrow().m_20615_(server.overworld());
		Entity pig = EntityType.m_20632_("minecraft:pig").orElseThrow().m_20615_(server.overworld());
		Entity pig2 = EntityType.m_20632_("minecraft:pig").orElseThrow().m_20615_(server.overworld());
		server.overworld().m_7967_(saga);
		server.overworld().m_7967_(pig);
		server.overworld().m_7967_(pig2);
		// The saga mob's attempt on pig must return false, while pig2 mounting the same pig
		// returns true.
		assertFalse(saga.m_7998_(pig, true));
		assertTrue(pig2.m_7998_(pig, true));

		player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42655_));
		// EVENT_BUS.post returns true when a listener cancelled the event, so true here means the
		// lead was blocked on the saga mob.
		assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, saga)));
		assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, pig2)));
	}
}
