/*
 * Checks idle cleanup of an instance created with 20 and 20 as its last two create arguments.
 * Sixty server ticks with a member leave it in place; after leave, forty-five ticks are enough for
 * the server tick to remove it. The destroy in finally covers the case where the instance is still
 * there when an assertion fails.
 */
package com.dragonminez.champions.instance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The instances' lifecycle: an instance with a member outlives its idle time, and once empty it is destroyed on the server tick. */
class InstanceOciosaJobTest {

	@Test
	void anEmptyInstanceIsDestroyedAfterItsIdleTimeButNotWhileItHasAMember() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer membro = Palco.jogador(server, "InstOcioso", 0);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_ociosa", "minecraft:overworld", 20, 20));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_ociosa", false));
			Palco.ticks(server, 60);
			assertTrue(ChampionsInstanceService.exists("dragonminez:teste_ociosa"));

			assertTrue(ChampionsInstanceService.leave(membro));
			Palco.ticks(server, 45);
			assertFalse(ChampionsInstanceService.exists("dragonminez:teste_ociosa"));
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_ociosa");
		}
	}
}
