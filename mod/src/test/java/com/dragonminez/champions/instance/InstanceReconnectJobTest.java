/*
 * Drives reconnection by posting Forge's logout and login events directly on
 * MinecraftForge.EVENT_BUS for the same ServerPlayer, so the service's handlers run without a real
 * disconnect. The first test expects membership to name the same instance after the round trip.
 * The second destroys the instance between the two events and expects the login to leave the
 * player outside any instance.
 */
package com.dragonminez.champions.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A member who logs out keeps a reservation and is back in the instance at login; an instance gone meanwhile sends him to the open world. */
class InstanceReconnectJobTest {

	@Test
	void aMemberReturnsToItsInstanceAfterALogout() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer membro = Palco.jogador(server, "InstReturner", 0);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_volta", "minecraft:overworld", 400, 400));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_volta", false));
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(membro));
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(membro));
			// The instanceId is compared, not just isInstance, so a return to a different instance
			// would also fail.
			assertEquals("dragonminez:teste_volta", ChampionsInstanceService.membership(membro).instanceId());
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_volta");
		}
	}

	@Test
	void anInstanceDestroyedMeanwhileSendsTheMemberToTheOpenWorld() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer membro = Palco.jogador(server, "InstOrphan", 0);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_orfa", "minecraft:overworld", 400, 400));
		assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_orfa", false));
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(membro));
		// Destroyed between logout and login, the reservation now points at an id that no longer
		// exists; no finally is needed because the destroy has already run.
		ChampionsInstanceService.destroy(server, "dragonminez:teste_orfa");
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(membro));
		assertFalse(ChampionsInstanceService.membership(membro).isInstance());
	}
}
