/*
 * Starts its own server and adds a fresh player. It listens for PlayerContainerEvent.Close and
 * gives the player an anonymous container menu holding an item on its cursor.
 * EvJuntar.encerrarOResto is then called once. The test expects f_36095_ and f_36096_ to be the
 * same object again, the cursor stack to be empty, and exactly one close event naming this player.
 */
package com.dragonminez.champions.eventoaovivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import org.junit.jupiter.api.Test;

/** Joining the live show ends what the player had going: the open menu is closed as the game closes it. */
class LiveEventJoinClosesMenuTest {

	@Test
	void theOpenMenuIsRemovedAndItsCloseEventPosted() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Viewer".getBytes(StandardCharsets.UTF_8)), "Viewer");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		List<Player> closed = new ArrayList<>();
		MinecraftForge.EVENT_BUS.addListener((PlayerContainerEvent.Close e) -> closed.add(e.getEntity()));
		// The menu is built with a null menu type and container id 1. Only its cursor stack and
		// its removal are exercised here.
		AbstractContainerMenu menu = new AbstractContainerMenu(null, 1) {
		};
		menu.m_142503_(new ItemStack(Items.f_42415_));
		// Both menu fields are set to this menu, which leaves the player with it open.
		player.f_36096_ = player.containerMenu = menu;

		EvJuntar.encerrarOResto(player);

		assertSame(player.f_36095_, player.f_36096_);
		assertTrue(menu.m_142621_().m_41619_(), "the removed menu hands back what the cursor held");
		// Exactly one close event is expected, and it must be for this player. A second close
		// event or none fails the check.
		assertEquals(List.of(player), closed);
	}
}
